/*
 * Abstract base for Kotlin continuations that may only run in EmptyCoroutineContext. The
 * constructor rejects any non-null completion whose context differs, and getContext always answers
 * with the empty context, whatever the completion holds.
 */
package l9;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.jvm.internal.BaseContinuationImpl;

public abstract class i_2 extends BaseContinuationImpl {
    public i_2(Continuation<Object> completion) {
        super(completion);
        // A null completion is allowed; any other must report getContext() as EmptyCoroutineContext.
        if (completion != null && completion.getContext() != EmptyCoroutineContext.INSTANCE) {
            throw new IllegalArgumentException("Coroutines with restricted suspension must have EmptyCoroutineContext".toString());
        }
    }

    /**
     * Ignores the completion's context, which the constructor check already forces to be empty
     * whenever a completion exists.
     */
    @Override
    public CoroutineContext getContext() {
        return EmptyCoroutineContext.INSTANCE;
    }
}
