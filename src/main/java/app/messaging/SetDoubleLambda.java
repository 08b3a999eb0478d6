package app.messaging;

import androidx.datastore.preferences.core.MutablePreferences;
import androidx.datastore.preferences.core.Preferences;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

/**
 * Coroutine body that stores value under key as a Double in the receiver passed to create.
 */
public final class SetDoubleLambda extends SuspendLambda implements Function2<Object, Object, Object> {
    public final Preferences.Key key;
    public final double value;
    public Object preferences;

    public SetDoubleLambda(Preferences.Key key, double value, Continuation continuation) {
        super(2, continuation);
        this.key = key;
        this.value = value;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        // Each run gets a fresh instance that carries the key, the value and the receiver in preferences.
        SetDoubleLambda setDoubleLambda = new SetDoubleLambda(this.key, this.value, continuation);
        setDoubleLambda.preferences = obj;
        return setDoubleLambda;
    }

    @Override
    public final Object invoke(Object obj, Object continuation) {
        return ((SetDoubleLambda) create((MutablePreferences) obj, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        ((MutablePreferences) this.preferences).set(this.key, this.value);
        return Unit.INSTANCE;
    }
}
