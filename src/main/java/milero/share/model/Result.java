/*
 * Base for results that carry a status, starting as UNKNOWN, and a name fixed at construction.
 */
package milero.share.model;

public abstract class Result {

	public static enum Status {
		UNKNOWN, OK, ERROR
	}

	private Status status = Status.UNKNOWN;
	private String name;

	public Result() {
		this.name = createName();
	}

	/**
	 * This is called from the superclass constructor before subclass fields are initialized, so it
	 * must not depend on them.
	 */
	protected abstract String createName();

	public Status getStatus() {
		return status;
	}

	public String getName() {
		return this.name;
	}
	
	public void setStatus(Status status) {
		this.status = status;
	}
	
	public void setName(String name) {
		
	}

}
