package milero.share.snsmanager;

import android.content.Context;

import milero.share.provider.ShareTargetFactory;
import milero.share.provider.ShareUtils;
import milero.share.provider.SnsShareBase;

/**
 * The AbstractSns of a network, by key or id, over ShareTargetFactory's SnsShareBase.
 */
public class SnsFactory {
	public static AbstractSns getSns(Context context, String name) {
		SnsShareBase target = ShareTargetFactory.getByName(context, name);
		return target == null ? null : new AbstractSns(target) {
		};
	}

	public static AbstractSns getSns(Context context, int id) {
		return getSns(context, ShareUtils.getSnsNameById(id));
	}
}
