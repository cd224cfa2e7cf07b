// Stand-in for the IM UI kit's EaseUserUtils: user and group look-ups for the kit's rows. The app
// tells the kit where its users and groups are with setProvider (its IM facade holds them).
package com.hyphenate.easeui.utils;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.hyphenate.easeui.domain.EaseGroup;
import com.hyphenate.easeui.domain.EaseUser;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.talravio.school.R;

import java.util.HashMap;
import java.util.Map;

public class EaseUserUtils {

    /** The app's source of users (by user name, i.e. phone) and groups (by IM group id). */
    public interface Provider {

        /** The known user with this name, or null. */
        EaseUser getUser(String username);

        /** The groups by IM group id. */
        Map<String, EaseGroup> getGroups();
    }

    private static volatile Provider provider;

    public static void setProvider(Provider userProvider) {
        provider = userProvider;
    }

    /** The known user, or a bare one with just the name: never null. */
    public static EaseUser getUserInfo(String username) {
        Provider p = provider;
        EaseUser user = p == null ? null : p.getUser(username);
        // The kit's getUserInfo returns the provider's answer as it is, null included.
        return user != null ? user : new EaseUser(username);
    }

    /** The groups by IM group id (empty while the app has set no provider). */
    public static Map<String, EaseGroup> getGroups() {
        Provider p = provider;
        Map<String, EaseGroup> groups = p == null ? null : p.getGroups();
        return groups != null ? groups : new HashMap<String, EaseGroup>();
    }

    /**
     * This loads with Universal Image Loader, while the kit's version uses Glide and also takes an
     * avatar given as a resource id.
     */
    public static void setUserAvatar(Context context, String username, ImageView imageView) {
        String avatar = getUserInfo(username).getAvatar();
        if (avatar == null || avatar.isEmpty() || !ImageLoader.getInstance().isInited()) {
            imageView.setImageResource(R.drawable.ease_default_avatar);
            return;
        }
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ease_default_avatar)
                .showImageOnFail(R.drawable.ease_default_avatar)
                .cacheInMemory(true).build();
        ImageLoader.getInstance().displayImage(avatar, imageView, options);
    }

    public static void setUserNick(String username, TextView textView) {
        textView.setText(getUserInfo(username).getNick());
    }
}
