package app.messaging;

import a4.ra;

/**
 * Coroutine body that stores $value under $key as a Double in the receiver passed to create.
 */
public final class SetDoubleLambda extends s6.g_2 implements z6.p {
    public final s1.d_2 $key;
    public final double $value;
    public Object L$0;

    public SetDoubleLambda(s1.d_2 key, double value, q6.c_2 continuation) {
        super(2, continuation);
        this.$key = key;
        this.$value = value;
    }

    @Override
    public final q6.c_2 create(Object obj, q6.c_2 continuation) {
        // Each run gets a fresh instance that carries the key, the value and the receiver in L$0.
        SetDoubleLambda setDoubleLambda = new SetDoubleLambda(this.$key, this.$value, continuation);
        setDoubleLambda.L$0 = obj;
        return setDoubleLambda;
    }

    @Override
    public final Object invoke(Object obj, Object continuation) {
        return ((SetDoubleLambda) create((s1.b_2) obj, (q6.c_2) continuation)).invokeSuspend(n6.i_2.a);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ra.b(obj);
        ((s1.b_2) this.L$0).d(this.$key, Double.valueOf(this.$value));
        return n6.i_2.a;
    }
}
