package io.presage.new_;

import android.content.Context;

import if_.do_.do_.k_2;
import if_.do_.do_.s_2;
import if_.do_.do_.t_2;

import io.presage.actions.AddAdShortcut;
import io.presage.ads.NewAd;
import io.presage.helper.Permissions;
import io.presage.long_.RugalBernstein;

import java.lang.reflect.Type;

public class KyoKusanagi implements k_2 {
    private Context context;
    private Permissions permissions;

    public KyoKusanagi(Context context, Permissions permissions) {
        this.context = context;
        this.permissions = permissions;
    }

    // A missing or malformed "ad" entry is logged and the action is built with a null ad.
    public AddAdShortcut parseAddAdShortcut(t_2 json, Type type, s_2 deserializer) {
        NewAd ad;
        try {
            // Only IllegalStateException and NullPointerException fall back to a null ad; any
            // other exception from parsing propagates to the caller.
            ad = (NewAd) deserializer.a(json.h().x("ad"), NewAd.class);
        } catch (IllegalStateException | NullPointerException e) {
            RugalBernstein.log("AddAdShortcutDsz", e.getMessage(), e);
            ad = null;
        }
        // The action always gets the context and permissions given to the constructor, even when
        // the ad is null.
        return new AddAdShortcut(this.context, this.permissions, ad);
    }

	@Override
	public Object b(t_2 json, Type type,
			s_2 deserializer) {
		// The interface entry point delegates so both paths share the same fallback.
		return parseAddAdShortcut(json, type, deserializer);
	}
}
