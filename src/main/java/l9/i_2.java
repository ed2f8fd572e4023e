package l9;

public abstract class i_2 extends a_2 {
    public i_2(k9.c_2<Object> completion) {
        super(completion);
        // A null completion is allowed; any other must report e() as k9.f_2.o.
        if (completion != null && completion.e() != k9.f_2.o) {
            throw new IllegalArgumentException("Coroutines with restricted suspension must have EmptyCoroutineContext".toString());
        }
    }

    @Override
    public k9.e_2 e() {
        return k9.f_2.o;
    }
}
