/*
 * Produces an independent copy of a Serializable object graph by writing it with Java
 * serialization to an in-memory byte array and reading it straight back. Every object reachable
 * through non-transient fields must be serializable.
 */
package com.pritelor.fin360.ids;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Copia profunda por serialización: la copia se edita sin tocar el objeto listado.
 */
public final class DeepCopy {
    private DeepCopy() {}

    @SuppressWarnings("unchecked")
    public static <T extends Serializable> T copy(T source) {
        if (source == null) return null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The object stream is closed before toByteArray is called, which flushes its buffered
            // data into the byte array.
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(source);
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
                return (T) in.readObject();
            }
        } catch (Exception ex) {
            // Failures, such as a non-serializable field, come out as an unchecked exception with
            // the original cause attached.
            throw new IllegalStateException("No se pudo copiar el registro: " + ex.getMessage(), ex);
        }
    }
}
