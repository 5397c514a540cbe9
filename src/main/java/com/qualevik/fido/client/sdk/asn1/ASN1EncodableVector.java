package com.qualevik.fido.client.sdk.asn1;

import java.util.Vector;

/**
 * A vector of elements implementing the {@link ASN1Encodable} type.
 */
public class ASN1EncodableVector
{
    /**
     * Elements keep insertion order, and a sequence built from this vector encodes them in that
     * same order.
     */
    private final Vector elements;

    /**
     * Constructor. Creates a new instance.
     */
    public ASN1EncodableVector()
    {
        this.elements = new Vector();
    }

    /**
     * Adds an element to the vector.
     * @param obj the element to be added.
     */
    public void add(ASN1Encodable obj)
    {
        elements.addElement(obj);
    }

    /**
     * Retrieves an element from the vector.
     * @param index the index into the vector.
     * @return the element at the given index.
     */
    public ASN1Encodable get(int index)
    {
        // Throws ArrayIndexOutOfBoundsException when index is negative or not below size().
        return (ASN1Encodable)elements.elementAt(index);
    }

    /**
     * Retrieves the number of items in the vector.
     * @return the number of items in the vector as an int.
     */
    public int size()
    {
        return elements.size();
    }
}
