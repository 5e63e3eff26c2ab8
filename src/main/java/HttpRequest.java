/*
 * Mutable holder for the settings of one HTTP request, read and written only through getter and
 * setter pairs that check nothing; it sends nothing itself. Fresh instances use GET, empty
 * strings, an empty header table, zero retries and a timeout of -1.
 */
import java.util.Hashtable;

public final class HttpRequest {
	/** 请求地址 */
	private String url = "";
	
	/** 请求方法：GET、POST */
	private String method = "GET";
	
	/** 自定义请求头字段集合 */
	private Hashtable headers = new Hashtable();
	
	/** 请求包内容 */
	private String body = "";

	/** 请求包内容类型 */
	private String contentType = "";
	
	/** 用户代理 */
	private String userAgent = "";

	/** 来源地址 */
	private String referer = "";
	
	/** 超时时间 */
	private int timeout = -1;
	
	/** 重试次数 */
	private int retries = 0;

	public final int getRetries() {
		return retries;
	}
	/**
	 * Any int is stored as given, negatives included; no range is enforced here.
	 */
	public final void setRetries(int retries) {
		this.retries = retries;
	}
	public final String getUrl() {
		return url;
	}
	public final void setUrl(String url) {
		this.url = url;
	}
	public final String getMethod() {
		return method;
	}
	public final void setMethod(String method) {
		this.method = method;
	}
	/**
	 * Returns the live table, not a copy, so headers can be added in place on the returned
	 * Hashtable.
	 */
	public final Hashtable getHeaders() {
		return headers;
	}
	/**
	 * Replaces the whole table rather than merging; passing null makes getHeaders return null.
	 */
	public final void setHeaders(Hashtable headers) {
		this.headers = headers;
	}
	public final String getBody() {
		return body;
	}
	public final void setBody(String body) {
		this.body = body;
	}
	public final String getContentType() {
		return contentType;
	}
	public final void setContentType(String contentType) {
		this.contentType = contentType;
	}
	public final String getUserAgent() {
		return userAgent;
	}
	public final void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}
	public final String getReferer() {
		return referer;
	}
	public final void setReferer(String referer) {
		this.referer = referer;
	}
	public final int getTimeout() {
		return timeout;
	}
	public final void setTimeout(int timeout) {
		this.timeout = timeout;
	}
}
