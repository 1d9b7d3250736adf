/*
 * Unchecked exception that carries a pool failure as its cause.
 */
package com.belrebex.pool.exception;

/**
 * オブジェクトプールの処理で発生した例外をラップする非チェック例外
 */
public class PoolableException extends RuntimeException
{
  /**
   * @param cause 原因となった例外
   */
  public PoolableException(Exception cause)
  {
    super(cause);
  }
}
