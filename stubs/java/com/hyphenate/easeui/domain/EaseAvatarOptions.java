// Stand-in for the IM UI kit's EaseAvatarOptions: avatar shape (1 circle, 2 rounded rectangle),
// border and corner radius; 0 keeps a view's own value.
package com.hyphenate.easeui.domain;

/**
 * No setters here, so every value stays 0; the kit's class has setters.
 */
public class EaseAvatarOptions {

    private int avatarShape;
    private int avatarBorderWidth;
    private int avatarBorderColor;
    private int avatarRadius;

    public int getAvatarShape() {
        return avatarShape;
    }

    public int getAvatarBorderWidth() {
        return avatarBorderWidth;
    }

    public int getAvatarBorderColor() {
        return avatarBorderColor;
    }

    public int getAvatarRadius() {
        return avatarRadius;
    }
}
