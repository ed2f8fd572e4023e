/*
 * Single operator that transforms the one success value of a source through a mapper function.
 * Subscribing wraps the downstream observer in MappingObserver, which passes the subscription and
 * errors through unchanged and applies the mapper only on success.
 */
package app.rx.operators;

import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.SingleSource;

import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.functions.Function;
import io.reactivex.internal.functions.ObjectHelper;

public final class MapSingle<T, R> extends Single<R> {
  final Function<? super T, ? extends R> mapper;
  
  final SingleSource<? extends T> source;
  
  public MapSingle(SingleSource<? extends T> source, Function<? super T, ? extends R> mapper) {
    this.source = source;
    this.mapper = mapper;
  }
  
  @Override
  protected void subscribeActual(SingleObserver<? super R> observer) {
    // A new MappingObserver is created for each subscription, while the mapper instance is shared
    // by all of them.
    this.source.subscribe(new MappingObserver<T, R>(observer, this.mapper));
  }
  
  static final class MappingObserver<T, R> implements SingleObserver<T> {
    final SingleObserver<? super R> downstream;
    
    final Function<? super T, ? extends R> mapper;
    
    MappingObserver(SingleObserver<? super R> actual, Function<? super T, ? extends R> mapper) {
      this.downstream = actual;
      this.mapper = mapper;
    }
    
    @Override
    public void onSubscribe(Disposable d) {
      this.downstream.onSubscribe(d);
    }
    
    @Override
    public void onError(Throwable e) {
      this.downstream.onError(e);
    }
    
    @Override
    public void onSuccess(T value) {
      R v;
      try {
        // A mapper that returns null or throws ends in onError instead of onSuccess, and fatal
        // errors are rethrown by throwIfFatal rather than delivered. Example: a mapper x -> null
        // yields onError with a NullPointerException.
        v = (R)ObjectHelper.requireNonNull(this.mapper.apply(value), "The mapper function returned a null value.");
      } catch (Throwable ex) {
        Exceptions.throwIfFatal(ex);
        onError(ex);
        return;
      } 
      this.downstream.onSuccess(v);
    }
  }
}
