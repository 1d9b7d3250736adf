/*
 * Checks that getObject passes on what makeObject builds. It also checks that a thrown make
 * failure, or a made object that is not a WrappedObject, becomes a PoolableException whose cause
 * is the underlying exception.
 */
package com.belrebex.pool;

import com.belrebex.pool.exception.PoolableException;

import org.junit.Test;

import static org.junit.Assert.*;

public class SafeObjectFactoryTest
{
  SafeObjectPoolTest.Factory factory = new SafeObjectPoolTest.Factory();

  @Test
  public void getObjectReturnsTheMadeWrapper() {
    SafeObjectPoolTest.Wrapper made = new SafeObjectPoolTest.Wrapper(new SafeObjectPool());
    factory.made = made;
    assertSame(made, factory.getObject());
  }

  @Test
  public void failedMakeEndsInPoolableException() {
    Exception failure = new Exception("make failed");
    factory.made = failure;
    try {
      factory.getObject();
      fail();
    }
    catch (PoolableException e) {
      assertSame(failure, e.getCause());
    }
  }

  @Test
  public void madeObjectThatIsNotWrappedEndsInPoolableException() {
    // A String cannot be cast to the wrapper type, so the cause is a ClassCastException.
    factory.made = "not wrapped";
    try {
      factory.getObject();
      fail();
    }
    catch (PoolableException e) {
      assertTrue(e.getCause() instanceof ClassCastException);
    }
  }
}
