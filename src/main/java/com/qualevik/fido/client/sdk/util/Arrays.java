package com.qualevik.fido.client.sdk.util;

import java.util.NoSuchElementException;

/**
 * Array helpers of the asn1 package.
 */
public final class Arrays {

    private Arrays() {
    }

    /**
     * @return whether both arrays are null, or hold the same bytes.
     */
    public static boolean areEqual(byte[] a, byte[] b) {
        return java.util.Arrays.equals(a, b);
    }

    /**
     * Iterates over the elements of an array.
     */
    public static class Iterator<T> implements java.util.Iterator<T> {

        private final T[] elements;
        private int position;

        public Iterator(T[] elements) {
            this.elements = elements;
        }

        @Override
        public boolean hasNext() {
            return position < elements.length;
        }

        @Override
        public T next() {
            if (position == elements.length) {
                throw new NoSuchElementException("Out of elements: " + position);
            }
            return elements[position++];
        }
    }
}
