/*
 * Holds a Gson-mapped payload of base64 text and its expected decompressed length. inflate()
 * decodes the base64, runs raw deflate decompression into a buffer of that length, and returns the
 * bytes produced as UTF-8 text.
 */
package com.fentenix.fiboforexdrive.account.response;

import android.util.Base64;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.UnsupportedEncodingException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class CompressedData {

    @SerializedName("length")
    @Expose
    private Integer length;
    @SerializedName("data")
    @Expose
    private String data;

    public Integer getLength() {
        return length;
    }

    public String getData() {
        return data;
    }

    public String inflate() throws UnsupportedEncodingException, DataFormatException {

        // The buffer size comes from the length field, and inflate writes at most that many bytes
        // into it.
        byte[] decodedBytes = new byte[getLength()];
        byte[] dataBytes = Base64.decode(getData(), Base64.DEFAULT);

        // Passing true expects raw deflate data with no zlib header or checksum.
        Inflater decompressor = new Inflater(true);
        decompressor.setInput(dataBytes);
        int decompressedLength = decompressor.inflate(decodedBytes);
        decompressor.end();

        return new String(decodedBytes, 0, decompressedLength, "UTF-8");
    }

}
