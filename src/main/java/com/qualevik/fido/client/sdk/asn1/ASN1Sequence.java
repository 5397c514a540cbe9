package com.qualevik.fido.client.sdk.asn1;

import com.qualevik.fido.client.sdk.util.Arrays;
import com.qualevik.fido.client.sdk.util.Iterable;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

/**
 * Subclass extended by all the objects which are representation of a ASN1 sequence.
 */
public abstract class ASN1Sequence
        extends ASN1Primitive implements Iterable<ASN1Encodable>
{
    /**
     * The elements of this sequence.
     */
    protected Vector elements;

    /**
     * Constructor. By default sets up an empty sequence.
     */
    protected ASN1Sequence()
    {
        // Elements keep insertion order, and encoding, equality and hashing all depend on that
        // order.
        this.elements = new Vector();
    }

    /**
     * Constructor for the sequence.
     * @param vector to create the sequence from.
     */
    protected ASN1Sequence(
            ASN1EncodableVector vector)
    {
        // Copies the element references into a new Vector, so later adds to the source vector do
        // not change this sequence.
        this.elements = new Vector();

        for (int i = 0; i != vector.size(); i++)
        {
            elements.addElement(vector.get(i));
        }
    }

    /**
     * Get an array of the elements in this sequence.
     * @return the elements.
     */
    public ASN1Encodable[] toArray()
    {
        // Returns a new array each call; filling it does not change the sequence.
        ASN1Encodable[] values = new ASN1Encodable[this.size()];

        for (int i = 0; i != this.size(); i++)
        {
            values[i] = getObjectAt(i);
        }

        return values;
    }

    /**
     * Get an enumeration of the elements in this sequence.
     * @return an enumeration.
     */
    public Enumeration getObjects()
    {
        // Enumerates the live Vector, so it reflects the current elements.
        return elements.elements();
    }

    /**
     * Get an object at the given index from this sequence.
     *
     * @param index the index of the object in the sequence.
     * @return the {@link ASN1Encodable} object.
     */
    public ASN1Encodable getObjectAt(int index) {
        // Throws ArrayIndexOutOfBoundsException for an index outside 0..size()-1.
        return ((ASN1Encodable)this.elements.elementAt(index));
    }

    /**
     * Get the size of this sequence.
     * @return the number of objects in the sequence.
     */
    public int size()
    {
        return elements.size();
    }

    /**
     * Get the hash of this object.
     * @return the hash code of the object.
     */
    public int hashCode()
    {
        Enumeration e = this.getObjects();
        // Seeding with size and multiplying by 17 at each step makes both length and order count.
        // An empty sequence hashes to 0, and one element with hash h gives 17 ^ h.
        int hashCode = size();

        while (e.hasMoreElements())
        {
            Object o = nextObject(e);

            hashCode *= 17;

            hashCode ^= o.hashCode();
        }

        return hashCode;
    }

    @Override
    boolean asn1Equals(
            ASN1Primitive o)
    {
        if (!(o instanceof ASN1Sequence))
        {
            return false;
        }

        ASN1Sequence that = (ASN1Sequence)o;

        // Checking sizes first lets the two enumerations below advance in step without s2 running
        // out.
        if (this.size() != that.size())
        {
            return false;
        }

        Enumeration s1 = this.getObjects();
        Enumeration s2 = that.getObjects();

        while (s1.hasMoreElements())
        {
            ASN1Encodable obj1 = nextObject(s1);
            ASN1Encodable obj2 = nextObject(s2);

            ASN1Primitive o1 = obj1.toASN1Primitive();
            ASN1Primitive o2 = obj2.toASN1Primitive();

            // The reference check skips the equals call when both sides are the same object.
            if (o1 != o2 && !o1.equals(o2))
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Get the next object in the Enumeration.
     * @param e is the enumeration.
     * @return the next object after the enumeration has moved.
     */
    private ASN1Encodable nextObject(Enumeration e)
    {
        ASN1Encodable encObj = (ASN1Encodable)e.nextElement();

        return encObj;
    }

    @Override
    ASN1Primitive toDERObject()
    {
        ASN1Sequence sequence = new DERSequence();

        // The new sequence shares this Vector instead of copying it, so element changes in one
        // show in the other.
        sequence.elements = this.elements;

        return sequence;
    }

    @Override
    ASN1Primitive toDLObject()
    {
        ASN1Sequence sequence = new DLSequence();

        sequence.elements = this.elements;

        return sequence;
    }

    public String toString()
    {
        return elements.toString();
    }

    /**
     * Get the iterator of objects within this sequence.
     * @return the sequence iterator.
     */
    public Iterator<ASN1Encodable> iterator()
    {
        // Iterates over the array from toArray, so elements added afterward are not seen.
        return new Arrays.Iterator<ASN1Encodable>(toArray());
    }

    /**
     * Redeclared abstract so each subclass writes its own tag, length and children.
     */
    @Override
    abstract void encode(ASN1OutputStream out) throws IOException;
}
