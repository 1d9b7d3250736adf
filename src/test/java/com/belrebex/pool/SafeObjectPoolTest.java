/*
 * Exercises SafeObjectPool, which gives a thread one object for all its nested borrows and keeps a
 * borrow count for each thread. The object returns to the pool only when that count drops to zero.
 * setUp wires a fresh pool and Factory to each other. Factory's made field lets a test force a
 * thrown exception or a foreign object. borrowOnOtherThread keeps its thread in other so that
 * thread's count can be queried afterwards.
 */
package com.belrebex.pool;

import com.belrebex.pool.object.WrappedObject;

import java.io.StringWriter;
import java.util.NoSuchElementException;

import org.apache.commons.pool.impl.GenericObjectPool;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

public class SafeObjectPoolTest
{
  /** 呼び出し側が用意するラッパー */
  static class Wrapper extends WrappedObject
  {
    Object delegate = new Object();
    Wrapper(SafeObjectPool pool) { super(pool); }
    public Object getDelegate() { return delegate; }
  }

  /** 呼び出し側が用意するファクトリ。madeがnullでなければそれを返し、例外ならそれを投げる */
  static class Factory extends SafeObjectFactory
  {
    SafeObjectPool pool;
    Object made;
    public Object makeObject() throws Exception {
      if (made instanceof Exception) {
        throw (Exception) made;
      }
      // With made left null, each call builds a new Wrapper, so tests can tell objects apart by
      // identity.
      return made != null ? made : new Wrapper(pool);
    }
    public void destroyObject(Object obj) {}
    public boolean validateObject(Object obj) { return true; }
    public void activateObject(Object obj) {}
    public void passivateObject(Object obj) {}
  }

  SafeObjectPool pool;
  Factory factory;
  Thread other;

  @Before
  public void setUp() {
    pool = new SafeObjectPool();
    factory = new Factory();
    // Must be set before the first borrow, because makeObject passes this pool to each new
    // Wrapper.
    factory.pool = pool;
    pool.setFactory(factory);
  }

  /** 別スレッドで借りて、その結果か例外を返す。スレッドはotherに残る */
  private Object borrowOnOtherThread() throws Exception {
    // A one-slot array lets the anonymous thread hand back its result, since it can only capture
    // final locals.
    final Object[] got = new Object[1];
    other = new Thread() {
      public void run() {
        try {
          got[0] = pool.borrowObject();
        }
        catch (Exception e) {
          got[0] = e;
        }
      }
    };
    other.start();
    // join makes the write to got visible here and ensures the borrow has finished before the
    // caller reads any counts.
    other.join();
    return got[0];
  }

  @Test
  public void setConfigAppliesEveryField() throws Exception {
    SafeObjectPool.Config conf = new SafeObjectPool.Config();
    conf.maxIdle = 3;
    conf.minIdle = 2;
    conf.maxActive = 1;
    conf.maxWait = 5;
    conf.whenExhaustedAction = GenericObjectPool.WHEN_EXHAUSTED_FAIL;
    conf.testOnBorrow = true;
    conf.testOnReturn = true;
    conf.testWhileIdle = true;
    conf.timeBetweenEvictionRunsMillis = 600000;
    conf.numTestsPerEvictionRun = 7;
    conf.minEvictableIdleTimeMillis = 8;
    conf.softMinEvictableIdleTimeMillis = 9;
    conf.lifo = false;
    pool.setConfig(conf);

    assertEquals(3, pool.getMaxIdle());
    assertEquals(2, pool.getMinIdle());
    assertEquals(1, pool.getMaxActive());
    assertEquals(5, pool.getMaxWait());
    assertEquals(GenericObjectPool.WHEN_EXHAUSTED_FAIL, pool.getWhenExhaustedAction());
    assertTrue(pool.getTestOnBorrow() && pool.getTestOnReturn() && pool.getTestWhileIdle());
    assertEquals(600000, pool.getTimeBetweenEvictionRunsMillis());
    assertEquals(7, pool.getNumTestsPerEvictionRun());
    assertEquals(8, pool.getMinEvictableIdleTimeMillis());
    assertEquals(9, pool.getSoftMinEvictableIdleTimeMillis());
    assertFalse(pool.getLifo());

    // Main now holds the only active object, so the other thread's borrow fails at once under
    // WHEN_EXHAUSTED_FAIL. That failed borrow must leave no count for the thread.
    pool.borrowObject();
    assertTrue(borrowOnOtherThread() instanceof NoSuchElementException);
    assertEquals(0, pool.getNumThreadGetObject(other));
    pool.close();
  }

  @Test
  public void nestedBorrowOnOneThreadGetsTheSameObject() throws Exception {
    StringWriter out = new StringWriter();
    Logger log = Logger.getLogger("ObjectPool");
    log.setLevel(Level.DEBUG);
    // The pattern prints only the logger name and message, so the text comparison below does not
    // depend on time or level.
    log.addAppender(new WriterAppender(new PatternLayout("%c %m%n"), out));
    String name = Thread.currentThread().getName();

    Object first = pool.borrowObject();
    assertSame(first, pool.borrowObject());
    assertEquals(2, pool.getNumThreadGetObject(Thread.currentThread()));
    assertEquals(1, pool.getNumActive());
    // The first borrow is logged as coming from the pool and the nested one from the map, each
    // prefixed by the current thread's name.
    assertEquals("ObjectPool " + name + ":Get from the pool\n"
                 + "ObjectPool " + name + ":Get from the map\n", out.toString());
    log.removeAllAppenders();

    Object theirs = borrowOnOtherThread();
    assertTrue(theirs instanceof Wrapper);
    assertNotSame(first, theirs);
  }

  @Test
  public void failedBorrowIsRethrownAndLeavesNoEntry() throws Exception {
    Exception failure = new Exception("make failed");
    factory.made = failure;
    try {
      pool.borrowObject();
      fail();
    }
    catch (Exception e) {
      assertSame(failure, e);
    }
    // A make failure must reach the caller unchanged, not wrapped, and must leave no thread entry
    // behind.
    assertEquals(0, pool.getNumThreadCounter());
  }

  @Test
  public void onlyTheLastCloseReturnsToThePool() throws Exception {
    WrappedObject obj = (WrappedObject) pool.borrowObject();
    pool.borrowObject();

    // Two borrows on one thread need two closes: after the first, the count is 1 and the object
    // stays active.
    obj.tv_close();
    assertEquals(1, pool.getNumThreadGetObject(Thread.currentThread()));
    assertEquals(1, pool.getNumActive());

    obj.tv_close();
    assertEquals(0, pool.getNumThreadCounter());
    assertEquals(0, pool.getNumActive());
    assertEquals(1, pool.getNumIdle());
    // Once returned, the object sits idle, so the next borrow gets the same instance back instead
    // of a new one.
    assertSame(obj, pool.borrowObject());
  }

  @Test
  public void returnOfNullDropsTheEntryAndLeavesThePool() throws Exception {
    pool.borrowObject();
    // null removes this thread's entry but does not give the object back, so it still counts as
    // active.
    pool.returnObject(null);
    assertEquals(0, pool.getNumThreadCounter());
    assertEquals(1, pool.getNumActive());
  }

  @Test
  public void returnOfAnotherTypeIsIgnored() throws Exception {
    pool.borrowObject();
    // An object that is not a WrappedObject changes neither the count nor the pool.
    pool.returnObject("not wrapped");
    assertEquals(1, pool.getNumThreadGetObject(Thread.currentThread()));
    assertEquals(1, pool.getNumActive());
  }

  @Test
  public void countsWhoHoldsWhat() throws Exception {
    pool.borrowObject();
    pool.borrowObject();
    borrowOnOtherThread();

    assertEquals(2, pool.getNumThreadCounter());
    assertEquals(2, pool.getNumThreadGetObject(Thread.currentThread()));
    assertEquals(1, pool.getNumThreadGetObject(other));
    // Threads that never borrowed, and null, report 0 instead of failing.
    assertEquals(0, pool.getNumThreadGetObject(new Thread()));
    assertEquals(0, pool.getNumThreadGetObject(null));
  }

  @Test(timeout = 60000)
  public void threadsBorrowingAtOnceLoseNothing() throws Exception {
    // 64 threads each run 200 rounds of a nested borrow and two closes. If counting or returns
    // raced, entries or active objects would be left over at the end.
    Thread[] threads = new Thread[64];
    for (int i = 0; i < threads.length; i++) {
      threads[i] = new Thread("t" + i) {
        public void run() {
          try {
            for (int n = 0; n < 200; n++) {
              WrappedObject obj = (WrappedObject) pool.borrowObject();
              pool.borrowObject();
              obj.tv_close();
              obj.tv_close();
            }
          }
          catch (Exception e) {
            throw new RuntimeException(e);
          }
        }
      };
    }
    for (int i = 0; i < threads.length; i++) {
      threads[i].start();
    }
    for (int i = 0; i < threads.length; i++) {
      threads[i].join();
    }
    assertEquals(0, pool.getNumThreadCounter());
    assertEquals(0, pool.getNumActive());
  }
}
