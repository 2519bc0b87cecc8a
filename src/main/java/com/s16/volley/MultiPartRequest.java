package com.s16.volley;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Multipart request for Volley
 */
public class MultiPartRequest extends Request<String> {

    /** The Constant TAG. */
    protected static final String TAG = MultiPartRequest.class.getSimpleName();

    /**
     *  The Constant MULTIPART_CHARS.
     */
    private static final char[] MULTIPART_CHARS = "-_1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"
            .toCharArray();

    /**
     * Content Types
     */
    private static final String TYPE_APPLICATION_OCTET_STREAM = "application/octet-stream";
    private static final String TYPE_TEXT_PLAIN = "text/plain";
    private static final String TYPE_MULTIPART = "multipart/form-data";

    /**
     * Charsets
     */
    public static final Charset UTF_8 = Charset.forName("UTF-8");
    public static final Charset ASCII = Charset.forName("US-ASCII");
    public static final Charset ISO_8859_1 = Charset.forName("ISO-8859-1");

    /**
     * RFC2045 Constants
     */
    private static final String ENC_8BIT = "8bit";
    private static final String ENC_BINARY = "binary";

    /**
     * Delimiters (STB, line break)
     */
    private static final String TWO_DASHES = "--";
    private static final String CR_LF = "\r\n";

    /** The Content Type to set */
    private String mContentType;

    /** The Boundary between each segments of the multipart form. */
    private String mBoundary = null;

    /** The Charset to use */
    private Charset mCharset = ISO_8859_1;

    /** The part list of the multipart form. */
    private List<ContentBody> mBodyParts;

    /** The Success Response Listener. */
    private final Response.Listener<String> mListener;

    /**
     * Instantiates a new multi part request.
     *
     * @param method the method type
     * @param url the url
     * @param listener the listener
     * @param errorListener the error listener
     */
    public MultiPartRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);

        // initialize success listener
        mListener = listener;
    }

    /**
     * Creates the buffer.
     *
     * @param string the string to encode
     * @param charset the charset to use
     * @return the byte array buffer
     */
    private static ByteArrayBuffer createBuffer(final String string, final Charset charset) {
        // The bytes are copied from the encoded buffer's current position for its remaining
        // length. For example, "--" in ISO-8859-1 gives 2 bytes.
        ByteBuffer encoded = charset.encode(CharBuffer.wrap(string));
        ByteArrayBuffer bab = new ByteArrayBuffer(encoded.remaining());

        bab.append(encoded.array(), encoded.position(), encoded.remaining());

        return bab;
    }

    /**
     * Write bytes.
     *
     * @param string the string to write as bytes
     * @param charset the charset
     * @param out the out stream
     * @throws IOException Signals that an I/O exception has occurred.
     */
    private static void writeBytes(final String string, final Charset charset, final OutputStream out) throws IOException {
        ByteArrayBuffer bab = createBuffer(string, charset);
        // Only the filled length is written, never the whole backing array.
        out.write(bab.buffer(), 0, bab.length());
    }

    /**
     * Write bytes.
     *
     * @param bab the buffer output
     * @param out the outputstream
     * @throws IOException Signals that an I/O exception has occurred.
     */
    private static void writeBytes(final ByteArrayBuffer bab, final OutputStream out) throws IOException {
        out.write(bab.buffer(), 0, bab.length());
    }

    /**
     * Instantiates a new multi part request with POST method type by default.
     *
     * @param url the url
     * @param listener the listener
     * @param errorListener the error listener
     */
    public MultiPartRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        this(Method.POST, url, listener, errorListener);
    }

    /**
     * Generate the boundary.
     *
     * @return the string
     */
    private static String generateBoundary() {
        StringBuilder buffer = new StringBuilder();
        Random rand = new Random();
        // Boundary characters come only from MULTIPART_CHARS, so each is a letter, a digit, '-' or
        // '_'.
        int count = rand.nextInt(11) + 30; // a random size from 30 to 40
        for (int i = 0; i < count; i++) {
            buffer.append(MULTIPART_CHARS[rand.nextInt(MULTIPART_CHARS.length)]);
        }
        return buffer.toString();
    }

    /**
     * Sets the boundary.
     *
     * @param boundary the boundary
     * @return the multi part request
     */
    public MultiPartRequest setBoundary(final String boundary) {
        mBoundary = boundary;
        return this;
    }

    /**
     * Get the boundary, generate a new one if necessary
     *
     * @return the boundary
     */
    private String getBoundary() {
        // The body and the Content-Type header must use the same boundary. Both read it through
        // here, so a generated value is stored in mBoundary and reused on every later call.
        if (TextUtils.isEmpty(mBoundary))
            mBoundary = MultiPartRequest.generateBoundary();

        return mBoundary;
    }

    /**
     * Sets the charset.
     *
     * @param charset the charset
     * @return the multi part request
     */
    public MultiPartRequest setCharset(final Charset charset) {
        // This sets the charset for text parts added after this call and for all headers and
        // delimiters written in getBody.
        mCharset = charset;
        return this;
    }

    /**
     * Adds a part.
     *
     * @param bodyPart the form part to add
     * @return the multi part request
     */
    private MultiPartRequest addPart(final ContentBody bodyPart) {
        // Null parts are ignored. The list is created on the first real part, so a null list means
        // no parts were added.
        if (bodyPart != null) {
            if (mBodyParts == null)
                mBodyParts = new ArrayList<ContentBody>();

            mBodyParts.add(bodyPart);
        }

        return this;
    }

    /**
     * Adds a text field in the mulitpart form.
     *
     * @param name name of input in the form
     * @param text text of the param
     * @return the multi part request
     */
    public MultiPartRequest addTextBody(final String name, final String text) {
        return addTextBody(name, text, TYPE_TEXT_PLAIN);
    }

    /**
     * Adds a text field in the mulitpart form.
     *
     * @param name name of input in the form
     * @param text text of the param
     * @param mimeType the mime type. By default TYPE_TEXT_PLAIN is defined.
     * @return the multi part request
     */
    public MultiPartRequest addTextBody(final String name, final String text, final String mimeType) {
        // The text is encoded with mCharset as it is at this call. Calling setCharset later
        // changes the part headers and delimiters but not text parts already added.
        return addPart(new ContentBody(name, text, mCharset, mimeType));
    }

    /**
     * Adds a binary field in the mulitpart form.
     *
     * @param name name of input in the form
     * @param b the bytes array
     * @return the multi part request
     */
    public MultiPartRequest addBinaryBody(final String name, final byte[] b) {
        return addBinaryBody(name, b, TYPE_APPLICATION_OCTET_STREAM, null);
    }

    /**
     * Adds a binary field in the multipart form.
     *
     * @param name name of input in the form
     * @param b the bytes array
     * @param mimeType the mime type. By default TYPE_APPLICATION_OCTET_STREAM is defined.
     * @param filename the filename
     * @return the multi part request
     */
    public MultiPartRequest addBinaryBody(final String name, final byte[] b, final String mimeType, final String filename) {
        return addPart(new ContentBody(name, b, mimeType, filename));
    }

    /**
     * Adds a binary field with a file in the mulitpart form.
     *
     * @param name name of input in the form
     * @param file the file to send
     * @return the multi part request
     */
    public MultiPartRequest addBinaryBody(final String name, final File file) {
        return addBinaryBody(name, file, TYPE_APPLICATION_OCTET_STREAM, null);
    }

    /**
     * Adds a binary field with a file in the multipart form.
     *
     * @param name name of input in the form
     * @param file the file to send
     * @param mimeType the mime type. By default TYPE_APPLICATION_OCTET_STREAM is defined.
     * @param filename the filename
     * @return the multi part request
     */
    public MultiPartRequest addBinaryBody(final String name, final File file, final String mimeType, final String filename) {
        return addPart(new ContentBody(name, file, mimeType, filename));
    }

    /**
     * Adds a binary field with an input stream in the mulitpart form.
     *
     * @param name name of input in the form
     * @param in the input stream to send
     * @return the multi part request
     */
    public MultiPartRequest addBinaryBody(final String name, final InputStream in) {
        return addBinaryBody(name, in, TYPE_APPLICATION_OCTET_STREAM, null);
    }

    /**
     * Adds a binary field with an input stream in the multipart form.
     *
     * @param name name of input in the form
     * @param in the input stream to send
     * @param mimeType the mime type. By default TYPE_APPLICATION_OCTET_STREAM is defined.
     * @param filename the filename
     * @return the multi part request
     */
    public MultiPartRequest addBinaryBody(final String name, final InputStream in, final String mimeType, final String filename) {
        return addPart(new ContentBody(name, in, mimeType, filename));
    }

    /* (non-Javadoc)
     * @see com.android.volley.Request#getBodyContentType()
     */
    @Override
    public String getBodyContentType() {
        // The header value is built once and cached. The boundary in effect at the first call
        // stays in the header from then on.
        if (mContentType == null) {
            mContentType = TYPE_MULTIPART + "; boundary=" + getBoundary();
        }
        return mContentType;
    }

    /**
     * Return the body of this request
     *
     * @return the body
     * @see com.android.volley.Request#getBody()
     */
    @Override
    public byte[] getBody() throws AuthFailureError {

        // With no parts added, the body falls back to Volley's default body for this request.
        if (mBodyParts == null)
            return super.getBody();

        ByteArrayOutputStream bOut = new ByteArrayOutputStream();

        final Charset charset = mCharset;
        // The delimiters are encoded once in the request charset and reused for every part. For
        // boundary "abc", each part starts with "--abc\r\n", and the body ends with "--abc--\r\n".
        final ByteArrayBuffer boundary = createBuffer(getBoundary(), charset);
        final ByteArrayBuffer crlf = createBuffer(CR_LF, charset);
        final ByteArrayBuffer dashes = createBuffer(TWO_DASHES, charset);

        try {
            for (final ContentBody part : mBodyParts) {
                // Boundary
                writeBytes(dashes, bOut);
                writeBytes(boundary, bOut);
                writeBytes(crlf, bOut);

                // Content Disposition
                writeBytes("Content-Disposition: form-data", charset, bOut);
                // Field names and filenames are written between quotes exactly as given, with no
                // escaping.
                writeBytes("; name=\"" + part.getFieldName() + "\"", charset, bOut);
                final String filename = part.getFilename();
                // The filename attribute is written only when non-empty. Text parts never set a
                // filename, so they never carry one.
                if (!TextUtils.isEmpty(filename))
                    writeBytes("; filename=\"" + filename + "\"", charset, bOut);
                writeBytes(crlf, bOut);

                // Content Type
                writeBytes("Content-Type: ", charset, bOut);
                writeBytes(part.getContentType(), charset, bOut);
                writeBytes(crlf, bOut);

                // Content Transfer Encoding
                writeBytes("Content-Transfer-Encoding: ", charset, bOut);
                writeBytes(part.getTransferEncoding(), charset, bOut);
                writeBytes(crlf, bOut);

                // This empty line separates the part headers from the part content and must come
                // right before the content.
                writeBytes(crlf, bOut);

                // Don't forget to call flush for streams
                part.writeTo(bOut);

                // The CRLF after the content belongs to the next delimiter line, so the content
                // itself gains no trailing bytes.
                writeBytes(crlf, bOut);
            }

            // The closing delimiter is the only one with dashes after the boundary. It marks the
            // end of all parts.
            writeBytes(dashes, bOut);
            writeBytes(boundary, bOut);
            writeBytes(dashes, bOut);
            writeBytes(crlf, bOut);

        } catch (IOException e) {
            // A write failure is reported through the error listener, and no body is sent, so the
            // server never gets a truncated one.
            deliverError(new VolleyError(e));
            return null;
        }

        return bOut.toByteArray();
    }

    /*
     * (non-Javadoc)
     *
     * @see com.android.volley.Request#parseNetworkResponse
     * (com.android.volley.NetworkResponse)
     */
    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String parsed;
        try {
            // The response is decoded with the charset taken from the response headers. If that
            // charset is unsupported, the platform default charset is used instead.
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            parsed = new String(response.data);
        }

        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }

    /*
     * (non-Javadoc)
     *
     * @see com.android.volley.Request#deliverResponse(java.lang.Object)
     */
    @Override
    protected void deliverResponse(String response) {
        mListener.onResponse(response);
    }

    /**
     *
     * Inner Class ContentBody that defines the field to send to the server.
     *
     */
    private static class ContentBody {

        /** The field name. */
        private final String mFieldName;

        /** The content type. */
        private final String mContentType;

        /** The transfer encoding. */
        private final String mTransferEncoding;

        /** The real file name. */
        private String mFileName;

        /** The content. */
        private byte[] mContent;

        /** The file. */
        private File mFile;

        /** The stream. */
        private InputStream mStream;

        /**
         * Instantiates a new content body for text format.
         *
         * @param name the name
         * @param text the text
         * @param charset the charset desired
         * @param mimeType the MIME type
         */
        public ContentBody(final String name, final String text, final Charset charset, final String mimeType) {
            super();
            mFieldName = name;
            // Text parts use 8bit transfer encoding and name their charset in the content type,
            // for example "text/plain; charset=ISO-8859-1".
            mTransferEncoding = ENC_8BIT;

            mFile = null;
            mStream = null;

            final String charsetName = charset.name();
            mContentType = this.buildContentType(mimeType, charset);
            try {
                mContent = text.getBytes(charsetName);
            } catch (UnsupportedEncodingException e) {
                // The checked encoding exception is rethrown unchecked, so adding a text part
                // declares no IOException.
                throw new UnsupportedCharsetException(charsetName);
            }
        }

        /**
         * Instantiates a new content body for binary format from a bytes array
         *
         * @param name the name
         * @param data the bytes array
         * @param mimeType the MIME type
         * @param filename the filename
         */
        public ContentBody(final String name, final byte[] data, final String mimeType, final String filename) {
            super();
            mFieldName = name;
            // Binary parts take no charset, so the content type is the MIME type alone.
            mContentType = this.buildContentType(mimeType, null);
            mTransferEncoding = ENC_BINARY;

            mFile = null;
            mStream = null;

            mContent = data;
            mFileName = filename;
        }

        /**
         * Instantiates a new content body for binary format from a file.
         *
         * @param name the name
         * @param file the file
         * @param mimeType the MIME type
         * @param filename the filename
         */
        public ContentBody(final String name, final File file, final String mimeType, final String filename) {
            super();
            mFieldName = name;
            mContentType = this.buildContentType(mimeType, null);
            mTransferEncoding = ENC_BINARY;

            mContent = null;
            mStream = null;

            mFile = file;

            // When no filename is given, the file's own name is used. An explicit filename always
            // takes precedence.
            if (TextUtils.isEmpty(filename) && file != null)
                mFileName = file.getName();
            else
                mFileName = filename;
        }

        /**
         * Instantiates a new content body for binary format from an input stream.
         *
         * @param name the name
         * @param in the input stream
         * @param mimeType the MIME type
         * @param filename the filename
         */
        public ContentBody(final String name, final InputStream in, final String mimeType, final String filename) {
            super();
            mFieldName = name;
            mContentType = this.buildContentType(mimeType, null);
            mTransferEncoding = ENC_BINARY;

            mContent = null;
            mFile = null;

            mStream = in;
            mFileName = filename;
        }

        /**
         * Builds the signature string of the content type
         *
         * @param mimeType the MIME type
         * @param charset the charset for Text Content Type
         * @return the string
         */
        private String buildContentType(final String mimeType, final Charset charset) {
            StringBuffer buf = new StringBuffer(64);
            buf.append(mimeType);
            if (charset != null) {
                buf.append("; charset=");
                buf.append(charset.name());
            }

            return buf.toString();
        }

        /**
         * Gets the form name of the field
         *
         * @return the name
         */
        public String getFieldName() {
            return mFieldName;
        }

        /**
         * Gets the content type.
         *
         * @return the content type
         */
        public String getContentType() {
            return mContentType;
        }

        /**
         * Gets the transfer encoding.
         *
         * @return the transfer encoding
         */
        public String getTransferEncoding() {
            return mTransferEncoding;
        }

        /**
         * Gets the content length.
         *
         * @return the content length
         */
        public long getContentLength() {
            // The result is -1 when the length is unknown, which is the case for a stream part until it is first written.
            return (mContent != null) ? mContent.length : ((mFile != null) ? mFile.length() : -1);
        }

        /**
         * Gets the filename. Can be used to determine if this an attachment.
         *
         * @return the filename
         */
        public String getFilename() {
            return mFileName;
        }

        /**
         * Write the content to the MultiPart Builder
         *
         * @param out the output stream
         * @throws IOException Signals that an I/O exception has occurred.
         */
        public void writeTo(final OutputStream out) throws IOException {

            // Byte-array and file parts get a new stream on every write. The file is opened only
            // here, at write time.
            if (mContent != null) {
                mStream = new ByteArrayInputStream(mContent);
            } else if (mFile != null) {
                mStream = new FileInputStream(mFile);
            }

            if (mStream != null) {
                // Content is copied in 4096-byte chunks until end of stream. A stream supplied by the
                // caller can be read only once, so its bytes are kept as the content for the next
                // write (Volley builds the body again when it retries).
                final ByteArrayOutputStream kept = (mContent == null && mFile == null) ? new ByteArrayOutputStream() : null;
                final byte[] buffer = new byte[4096];
                int count;
                try {
                    while ((count = mStream.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        if (kept != null)
                            kept.write(buffer, 0, count);
                    }
                    out.flush();
                } finally {
                    // The stream is closed after copying, including a stream supplied by the caller.
                    mStream.close();
                }
                if (kept != null)
                    mContent = kept.toByteArray();
            }
        }

    }

}
