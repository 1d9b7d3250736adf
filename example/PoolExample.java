/*
 * Runs the pool end to end with one setup. Main borrows twice, and a second thread tries to borrow
 * while main still holds the object. Main then closes its wrapper twice and prints the counts
 * after each step. WrappedBuilder is what the pool hands out, BuilderFactory makes one for each
 * creation, and printCounts reads the per-thread and pool-wide counters.
 */
import com.belrebex.pool.SafeObjectFactory;
import com.belrebex.pool.SafeObjectPool;
import com.belrebex.pool.object.WrappedObject;

import org.apache.commons.pool.impl.GenericObjectPool;
import org.apache.log4j.BasicConfigurator;

/**
 * SafeObjectPoolの使用例。呼び出し側の役割だけを行います。
 */
public class PoolExample
{
  /** StringBuilderをラップするオブジェクト */
  static class WrappedBuilder extends WrappedObject
  {
    private StringBuilder builder = new StringBuilder("a StringBuilder");
    WrappedBuilder(SafeObjectPool pool) { super(pool); }
    public Object getDelegate() { return builder; }
  }

  /** WrappedBuilderを生成するファクトリ */
  static class BuilderFactory extends SafeObjectFactory
  {
    private SafeObjectPool pool;
    BuilderFactory(SafeObjectPool pool) { this.pool = pool; }
    public Object makeObject() { return new WrappedBuilder(pool); }
    public void destroyObject(Object obj) {}
    public boolean validateObject(Object obj) { return true; }
    public void activateObject(Object obj) {}
    public void passivateObject(Object obj) {}
  }

  public static void main(String[] args) throws Exception {
    BasicConfigurator.configure();

    final SafeObjectPool pool = new SafeObjectPool();
    BuilderFactory factory = new BuilderFactory(pool);
    pool.setFactory(factory);
    SafeObjectPool.Config conf = new SafeObjectPool.Config();
    conf.maxActive = 1;
    // With one active object and fail-when-exhausted, the other thread's borrow ends at once
    // instead of waiting while main holds the object.
    conf.whenExhaustedAction = GenericObjectPool.WHEN_EXHAUSTED_FAIL;
    pool.setConfig(conf);

    WrappedObject first = (WrappedObject) pool.borrowObject();
    WrappedObject second = (WrappedObject) pool.borrowObject();
    System.out.println("same object on main: " + (first == second));
    printCounts(pool);

    Thread other = new Thread("other") {
      public void run() {
        try {
          System.out.println("other got: " + pool.borrowObject());
        }
        catch (Exception e) {
          System.out.println("other got: " + e);
        }
      }
    };
    other.start();
    other.join();

    // Both borrows on main share one count, so the first close only lowers it and the second close
    // gives the object back.
    second.tv_close();
    printCounts(pool);
    first.tv_close();
    printCounts(pool);

    // getObject yields the wrapper that makeObject builds, which here holds a fresh StringBuilder.
    System.out.println("factory.getObject().getDelegate(): " + factory.getObject().getDelegate());
  }

  private static void printCounts(SafeObjectPool pool) {
    System.out.println("main count: " + pool.getNumThreadGetObject(Thread.currentThread())
                       + ", threads: " + pool.getNumThreadCounter()
                       + ", active: " + pool.getNumActive() + ", idle: " + pool.getNumIdle());
  }
}
