package com.zallelix.goggbridge.other.multipart;

import java.io.IOException;
import java.io.InputStream;

/**
 * An interface that provides the data of a form part.
 */
public interface PartSource
{

    /**
     * Get the length of the part's contents.
     * 
     * @return the length of the contents.
     */
    long getLength();

    /**
     * Get the name of the file to be uploaded as part of the 
     * form.
     * 
     * @return the file name.
     */
    String getFileName();

    /**
     * Create an {@link InputStream} that reads the contents of the part.
     * 
     * @return a stream from which the contents can be read.
     * @throws IOException if an I/O error occurs creating an input stream
     */
    InputStream createInputStream() throws IOException;

}
