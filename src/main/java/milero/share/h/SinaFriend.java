package milero.share.h;

import milero.share.model.Friend;

/**
 * A friend on Sina Weibo, with the remark the user gave them.
 */
public class SinaFriend extends Friend {
	private static final long serialVersionUID = 1L;
	private String remark;

	public SinaFriend(String key) {
		super(key);
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}
}
