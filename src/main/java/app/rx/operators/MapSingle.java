package app.rx.operators;

import t8.l_2;
import t8.m_2;
import t8.n_2;

import w8.b_2;

import y8.e_2;

public final class MapSingle<T, R> extends l_2<R> {
  final e_2<? super T, ? extends R> mapper;
  
  final n_2<? extends T> source;
  
  public MapSingle(n_2<? extends T> source, e_2<? super T, ? extends R> mapper) {
    this.source = source;
    this.mapper = mapper;
  }
  
  @Override
  protected void e(m_2<? super R> observer) {
    // Each subscription wraps its observer in a new MappingObserver, so no per-subscriber state is
    // shared.
    this.source.a(new MappingObserver<T, R>(observer, this.mapper));
  }
  
  static final class MappingObserver<T, R> implements m_2<T> {
    final m_2<? super R> downstream;
    
    final e_2<? super T, ? extends R> mapper;
    
    MappingObserver(m_2<? super R> actual, e_2<? super T, ? extends R> mapper) {
      this.downstream = actual;
      this.mapper = mapper;
    }
    
    @Override
    public void c(b_2 d) {
      this.downstream.c(d);
    }
    
    @Override
    public void onError(Throwable e) {
      this.downstream.onError(e);
    }
    
    @Override
    public void onSuccess(T value) {
      R v;
      try {
        v = (R)a9.b_2.d(this.mapper.apply(value), "The mapper function returned a null value.");
      } catch (Throwable ex) {
        x8.a_2.b(ex);
        onError(ex);
        return;
      } 
      this.downstream.onSuccess(v);
    }
  }
}
