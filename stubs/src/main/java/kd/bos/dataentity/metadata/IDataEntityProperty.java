package kd.bos.dataentity.metadata;

/** Stand-in of the platform's entity property: a named property of an entity type. */
public interface IDataEntityProperty {

    String getName();
}
