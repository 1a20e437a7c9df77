package com.telvonex.gdxutils;

import com.badlogic.gdx.utils.XmlReader;
import com.badlogic.gdx.utils.XmlWriter;

import java.io.IOException;

/**
 * Something that saves itself as XML attributes/elements and reads them back.
 */
public interface XMLSerializable {

    /**
     * Writes this object's data into the element the writer is currently in.
     */
    void write(XmlWriter xml) throws IOException;

    /**
     * Reads back what {@link #write(XmlWriter)} wrote.
     *
     * @param format version of the format the data was written in
     */
    void read(XmlReader.Element xml, long format);
}
