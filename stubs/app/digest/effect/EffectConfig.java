// Stands in for the face-effect SDK's effect description.
package app.digest.effect;

public class EffectConfig {
    private final String name;
    private final int iconRes;
    private final String bundlePath;
    private final int count;
    private final int type;
    private final int index;

    public EffectConfig(String name, int iconRes, String bundlePath, int count, int type, int index) {
        this.name = name;
        this.iconRes = iconRes;
        this.bundlePath = bundlePath;
        this.count = count;
        this.type = type;
        this.index = index;
    }

    @Override
    public String toString() {
        return "EffectConfig{name='" + name + "', iconRes=" + iconRes + ", bundlePath='" + bundlePath
                + "', count=" + count + ", type=" + type + ", index=" + index + '}';
    }
}
