package com.wellerix.enterprise.distcp.shaded.jackson.map.jsontype;

import com.wellerix.enterprise.distcp.shaded.jackson.annotate.JsonTypeInfo;
import com.wellerix.enterprise.distcp.shaded.jackson.map.BeanProperty;
import com.wellerix.enterprise.distcp.shaded.jackson.map.DeserializationConfig;
import com.wellerix.enterprise.distcp.shaded.jackson.map.SerializationConfig;
import com.wellerix.enterprise.distcp.shaded.jackson.map.TypeDeserializer;
import com.wellerix.enterprise.distcp.shaded.jackson.map.TypeSerializer;
import com.wellerix.enterprise.distcp.shaded.jackson.type.JavaType;

import java.util.Collection;

/**
 * Interface used for initializing {@link TypeSerializer}
 * and {@link TypeDeserializer} instances, blueprints used
 * for locating type information during serialization and deserialization,
 * as well as other functionality related to details of type embedding.
 */
public interface TypeResolverBuilder<T extends TypeResolverBuilder<T>>
{
    /**
     * Main factory method that will construct {@link TypeSerializer}
     * instances.
     *
     * @param baseType Base type of values to be handled, before possible
     *   type checks.
     * @param subtypes Known subtypes, if any
     * @param property Bean property for which type handler is used
     * @return Serializer to use
     */
    TypeSerializer buildTypeSerializer(SerializationConfig config,
            JavaType baseType, Collection<NamedType> subtypes,
            BeanProperty property);

    /**
     * Main factory method that will construct {@link TypeDeserializer}
     * instances.
     *
     * @param baseType Base type of values to be handled, before possible
     *   type checks.
     * @param subtypes Known subtypes, if any
     * @param property Bean property for which type handler is used
     * @return Deserializer to use
     */
    TypeDeserializer buildTypeDeserializer(DeserializationConfig config,
            JavaType baseType, Collection<NamedType> subtypes,
            BeanProperty property);
    
    /*
    /**********************************************************************
    /* Factory methods for construction builder instances
    /**********************************************************************
     */

    /**
     * Factory method that is called for specifying what kind of type information
     * is used for values handled.
     * 
     * @param idType Method by which type information is conveyed
     * @param res Resolver used for converting between concrete type and type
     *    id. Optional
     */
    public T init(JsonTypeInfo.Id idType, TypeIdResolver res);

    /**
     * Factory method that is called to construct configuration instance
     * that specifies where information related to type  is included
     * ("as" property of <code>JsonTypeInfo</code> annotation)
     */
    public T inclusion(JsonTypeInfo.As includeAs);
    
    /**
     * Sets the name of the property that holds the type id.
     */
    public T typeProperty(String typeIdPropertyName);
}
