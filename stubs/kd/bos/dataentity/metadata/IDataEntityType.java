// Stand-in for the Kingdee Cosmic platform (kd.bos): the type of a data entity (an entity or one of its entries).
package kd.bos.dataentity.metadata;

public interface IDataEntityType {

    String getName();
}
