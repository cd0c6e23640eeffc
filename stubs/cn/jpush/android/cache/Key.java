// Stand-in for the host push SDK's cache key: a name in the host's preferences and the value to store there.
package cn.jpush.android.cache;

public class Key {

    final String name;
    String value = "";

    private Key(String name) {
        this.name = name;
    }

    public static Key ThirdPush_ClearFlag() {
        return new Key("ThirdPush_ClearFlag");
    }

    public Key set(String value) {
        this.value = value;
        return this;
    }
}
