/*
 * Carries one int or one string value; each constructor keeps a single argument and ignores the
 * group id and icon.
 */
package app.effect;

public class EffectParam {
    public int intValue;
    public String stringValue;

    public EffectParam(int groupId, int nameResId, int iconResId) {
        this.intValue = nameResId;
    }

    public EffectParam(int groupId, String name, String iconPath) {
        this.stringValue = name;
    }
}
