/*
 * Lets nested borrows on one thread share a single object. Two synchronized maps, keyed by the
 * current thread's name, hold the borrow count and the object lent out. The underlying
 * GenericObjectPool is used only on a thread's first borrow and on its matching last return, so
 * every borrow must be paired with a return on the same thread.
 */
package com.belrebex.pool;

import com.belrebex.log.TVCategory;
import com.belrebex.pool.object.WrappedObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.pool.impl.GenericObjectPool;
import org.apache.log4j.Category;

/**
 * このオブジェクトプールはスレッド内でborrowObjectが呼び出された回数を管理し、
 * 同一スレッドからの呼び出しには同じオブジェクトを返します。
 *
 * カウントが0になるまで他のスレッドはこのオブジェクトを使用しないので、
 * オブジェクトプールが枯渇する原因となることがあります。
 */
public class SafeObjectPool extends GenericObjectPool
{
  private static final Category log = TVCategory.getInstance("ObjectPool");

  /**
   * スレッド固有のオブジェクトをマップするためのマップ(スレッド名<->カウンター)
   */
private Map threadCounterMap = Collections.synchronizedMap(new HashMap());

	/**
   * スレッド固有のオブジェクトをマップするためのマップ(スレッド名<->WrappedObject)
   */
	private Map objectMap = Collections.synchronizedMap(new HashMap());


  /**
   * @return 取得されたPoolableオブジェクト
   * @throws Exception プールからの取得に失敗した場合
   */
  public Object borrowObject() throws Exception {
    // The key is the thread's name, so threads that share a name share one entry.
    Object key = createMapKey();
    Integer count = (Integer)threadCounterMap.get(key); // スレッドカウンタを取得
    Object  result = null;

    // A held object is handed back again with its count raised; for example, a third nested borrow
    // turns 2 into 3.
    if (count != null) {
      result = objectMap.get(key);
      if (result == null) {
        // A count with no stored object is dropped, and control falls through to a fresh borrow
        // from the pool.
        threadCounterMap.remove(key);
      } else {
        log.debug(key + ":Get from the map");
        count = new Integer(count.intValue() + 1);
        threadCounterMap.put(key, count);
        return result;
      }
    }

    try {
      // Both maps are filled only after this succeeds, so a failed borrow leaves no entry for the
      // thread.
      result = super.borrowObject();
      count = new Integer(1);
      threadCounterMap.put(key, count);
      objectMap.put(key, result);
      log.debug(key + ":Get from the pool");
    }
    catch (Exception e) {
      e.printStackTrace();
      throw e;
    }

    return result;
  }

  /**
   * 現在のスレッド名をオブジェクトプールクラス内のマップのキーとして返します。
   */
  private Object createMapKey() {
    // スレッド名を取得します
    return Thread.currentThread().getName();
  }

  /**
   * @param obj オブジェクトプールに返却するオブジェクト。
   * このオブジェクトはWrappedObjectのサブクラスでなければなりません。
   * @throws Exception プールへの返却に失敗した場合
   */
  public void returnObject(Object obj) throws Exception {
    Object key = createMapKey();

    // nullが返却された場合はこのスレッドの管理情報を破棄する
    if (obj == null) {
      // This makes the lookup below find no count, so a null argument only clears this thread's
      // entries.
      threadCounterMap.remove(key);
      objectMap.remove(key);
    }

    Integer count = (Integer)threadCounterMap.get(key);
    // Objects that are not WrappedObjects, or that this thread has no count for, are ignored and
    // never reach the pool.
    if (key != null && obj instanceof WrappedObject && count != null) {
      int countValue = count.intValue();

      // With three nested borrows the count goes 3, 2, 1, and only the third return hands the
      // object back.
      if (countValue > 1) { // 使用回数が1回を超えた場合
        // カウンタ減らす
        count = new Integer(countValue - 1);
        threadCounterMap.put(key, count);
      }
      else { // 最後の返却
        // The maps are cleared first, so the next borrow on this thread takes a new object from
        // the pool.
        threadCounterMap.remove(key); // スレッドカウンタを削除
        objectMap.remove(key);

        /// オブジェクトプールへ返却します
        super.returnObject(obj);
      }
    }
  }

  /**
   * @return マップに格納されているスレッドの数を返します
   */
  public synchronized int getNumThreadCounter() {
    return threadCounterMap.size();
  }

  /**
   * @param threadObj スレッド
   * @return 指定されたスレッドのカウント。スレッドが存在しない場合、0を返す
   */
  public synchronized int getNumThreadGetObject(Thread threadObj) {
    // Keys are thread names, which are never null, so a null thread yields 0.
    Integer count = (Integer)threadCounterMap.get(threadObj == null ? null : threadObj.getName());
    if (count != null) {
      return count.intValue();
    }
    return 0;
  }

  /**
   * SafeObjectPool用のコンフィグレーションクラス
   */
  public static class Config extends GenericObjectPool.Config {
  }

  /**
   * <p>設定をまとめて適用します。
   * @param conf 設定
   */
  public synchronized void setConfig(SafeObjectPool.Config conf)
  {
    // Because this method is synchronized, it holds the pool's monitor, which the notifyAll at its
    // end requires.
    setMaxIdle(conf.maxIdle);
    setMinIdle(conf.minIdle);
    setMaxActive(conf.maxActive);
    setMaxWait(conf.maxWait);
    setWhenExhaustedAction(conf.whenExhaustedAction);
    setTestOnBorrow(conf.testOnBorrow);
    setTestOnReturn(conf.testOnReturn);
    setTestWhileIdle(conf.testWhileIdle);
    setNumTestsPerEvictionRun(conf.numTestsPerEvictionRun);
    setMinEvictableIdleTimeMillis(conf.minEvictableIdleTimeMillis);
    setTimeBetweenEvictionRunsMillis(conf.timeBetweenEvictionRunsMillis);
    setSoftMinEvictableIdleTimeMillis(conf.softMinEvictableIdleTimeMillis);
    setLifo(conf.lifo);

    // 新しい値で実行してもらうためにオブジェクトプールに設定値が変更されたことを通知します。
    notifyAll();
  }

  /**
   * SafeObjectFactoryを設定します。
   */
  public synchronized void setFactory(SafeObjectFactory factory)
    throws IllegalStateException
  {
    super.setFactory(factory);
  }
}
