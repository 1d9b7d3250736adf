/*
 * Base factory whose getObject calls makeObject and returns the result typed as a WrappedObject.
 */
package com.belrebex.pool;

import com.belrebex.pool.exception.PoolableException;
import com.belrebex.pool.object.WrappedObject;

import org.apache.commons.pool.PoolableObjectFactory;

/**
 * SafeObjectPoolに使用されるファクトリ
 */
public abstract class SafeObjectFactory implements PoolableObjectFactory
{
  /**
   * <p>PoolableObjectFactoryのmakeObjectをラップして、生成されたオブジェクトを
   * WrappedObjectとして取り出すことができます。
   */
  public WrappedObject getObject()
  {
    WrappedObject result;
    try {
      result = (WrappedObject) makeObject();
    }
    catch (Exception e) {
      // Any failure, including a ClassCastException when makeObject yields something other than a
      // WrappedObject, is rethrown as an unchecked PoolableException.
      throw new PoolableException(e);
    }

    return result;
  }
}
