package t9;

public abstract class j_2 {
    public abstract Object a(Object value, e9.d_2 callback);
}
