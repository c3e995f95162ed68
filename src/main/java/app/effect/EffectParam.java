package app.effect;

public class EffectParam {
    public int intValue;
    public String stringValue;

    public EffectParam(int param1, int param2, int type) {
        this.intValue = param2;
    }

    public EffectParam(int param1, String param2, String value) {
        this.stringValue = param2;
    }
}
