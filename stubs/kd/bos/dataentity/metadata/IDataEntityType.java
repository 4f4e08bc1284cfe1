// Stand-in for the Kingdee Cosmic platform (kd.bos): the type of a data entity (entity or entry), backed by the in-memory H2 database.
package kd.bos.dataentity.metadata;

public interface IDataEntityType {

    String getName();
}
