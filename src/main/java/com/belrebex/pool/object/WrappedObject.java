/*
 * Base class for pooled wrappers that keep a reference to the pool they came from, so closing one
 * returns it to that pool instead of closing the wrapped object.
 */
package com.belrebex.pool.object;

import com.belrebex.pool.SafeObjectPool;
import com.belrebex.pool.exception.PoolableException;

/**
 * <p>com.belrebex.pool.SafeObjectFactoryから取得されるラップされたオブジェクト。</p>
 * <p>WrappedObjectのサブクラスの中に、objectPoolに属するオブジェクトを保持します。 </p>
 * <p>tv_close()は本来のオブジェクトをクローズせずに、オブジェクトプールに返却します。
 * </p>
 */
public abstract class WrappedObject
{

  /**
   * プール
   */
  protected SafeObjectPool _pool;

  /**
   * このオブジェクトにポインタを持つプールを設定するためのコンストラクタ
   * @param pool このオブジェクトを返却するためのオブジェクトプール。
   */
  public WrappedObject(SafeObjectPool pool)
  {
    _pool = pool;
  }

  /**
   * ラップされている本来のオブジェクトを返します。
   */
  public abstract Object getDelegate();

  /**
   * このオブジェクトをプールへ返却するためのメソッド。
   */
  public void tv_close() {
    try {
	// Goes through SafeObjectPool.returnObject, so inside nested borrows on the same thread this
	// only lowers the count; failures are rethrown as unchecked PoolableExceptions.
	_pool.returnObject(this);
    }
    catch (Exception e) {
	throw new PoolableException(e);
    }
  }
}
