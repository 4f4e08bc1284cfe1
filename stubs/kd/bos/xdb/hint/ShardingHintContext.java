// Stand-in for the Kingdee Cosmic platform (kd.bos): a sharding hint scope; the stand-in database is not sharded, so it does nothing.
package kd.bos.xdb.hint;

public class ShardingHintContext implements AutoCloseable {

    public static ShardingHintContext createAndSet(String tableName, HintCondition[] conditions) {
        return new ShardingHintContext();
    }

    @Override
    public void close() {
    }
}
