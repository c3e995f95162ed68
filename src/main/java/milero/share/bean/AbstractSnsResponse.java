/*
 * Holds the common result of an SNS request: the raw entity text, a status that stays UNKNOWN
 * until set, and a URL fixed at construction.
 */
package milero.share.bean;

public abstract class AbstractSnsResponse {
	public enum ResponseStatus {
		UNKNOWN, OK, ERROR
	}

	private String mEntity;
	private ResponseStatus mStatusCode = ResponseStatus.UNKNOWN;
	private String mUrl;

	public AbstractSnsResponse() {
		// provideUrl runs before subclass field initializers, so implementations cannot rely on
		// subclass fields.
		this.mUrl = provideUrl();
	}

	public String getEntity() {
		return mEntity;
	}

	public void setEntity(String entity) {
		this.mEntity = entity;
	}

	public ResponseStatus getStatusCode() {
		return mStatusCode;
	}

	public void setStatusCode(ResponseStatus statusCode) {
		this.mStatusCode = statusCode;
	}

	public String getUrl() {
		return mUrl;
	}

	protected abstract String provideUrl();
}
