// Stand-in for the Kingdee Cosmic platform (kd.bos): filter types of a sharding hint.
package kd.bos.xdb.sharding.sql;

public enum FilterType {
    eq
}
