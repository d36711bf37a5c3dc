/*
 * Reads form parameters either directly from a servlet request or by parsing a multipart body, and
 * also builds outgoing multipart bodies. The session constructor chooses the mode from the
 * content-type header. Non-multipart requests keep the servlet request and copy its parameters.
 * Multipart input goes through parse(), a three-state loop over a fixed byte buffer that stores
 * text parts as strings and writes file parts to temp files, whose paths become the values. The
 * no-argument constructor starts an empty list with a random boundary, which addParam feeds and
 * getMultipartBody or writeMultipartBodyTo serialize. Temp files stay on disk until cleanup() is
 * called.
 */
package mellevex.util;

import mellevex.imsession.IMSession;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

public class MultipartRequest {


    public final static int MP_STRING_PARAM = 0;
    /**
     * Parsed file parts use this type, with the temp file path as their value.
     */
    public final static int MP_FILE_PARAM = 1;

    private static final String CRLF = "\r\n";
    /**
     * Taken from a request it includes the leading two dashes; generated or set it does not, since
     * the writers add them.
     */
    String m_boundary;
    Vector<MultiParam> m_params;
    /**
     * Name to values in arrival order; only parsing fills it.
     */
    Hashtable<String, Vector<String>> m_hashParams;
    /**
     * Parameter name to client file name; a repeated name keeps the last one.
     */
    Properties m_fileParams;
    File m_dirTmp;
    HashSet<String> m_multipartFiles;

    ServletInputStream m_inputStream;
    /**
     * Non-null only for non-multipart requests, and decides whether the getters delegate to the
     * servlet or read the parsed table.
     */
    HttpServletRequest m_request = null;
    byte[] m_buffer;
    private static final int BUFFER_SIZE = 8192;

    private static final int PARSE_BOUNDARY = 0;
    private static final int PARSE_HEADER = 1;
    private static final int PARSE_BODY = 2;


    /**
     * Uses the first five digits of the millisecond count, then twenty random characters, then the
     * remaining digits, so a 13-digit count gives 33 characters. Each pick n is 0..53: 0-9 become
     * digits, 10-33 become 'a'..'x' and 34-53 become 'A'..'T', so every character is ASCII.
     */
    private static String generateBoundary() {
        Random rand = new Random();
        String strNow = String.valueOf(System.currentTimeMillis());
        String boundary = strNow.substring(0, 5);

        for (int i = 0; i < 20; i++) {
            int n = rand.nextInt(54);
            if (n < 10) {
                boundary += (char) ('0' + n);
                continue;
            }
            if (n < 34) {
                boundary += (char) ('a' + n - 10);
                continue;
            }
            boundary += (char) ('A' + n - 34);
        }
        boundary += strNow.substring(5);
        return boundary;
    }

    /**
     * Appends at offset from into the free space only, and a read may return fewer bytes. End of
     * stream becomes EOFException, so parse() fails instead of looping when input stops before the
     * closing boundary.
     */
    private int fillBuffer(int from) throws IOException {

        int count = 0;
        count = m_inputStream.read(m_buffer, from, BUFFER_SIZE - from);

        if (count == -1)
            throw new EOFException("End of stream reached in fillBuffer()");

        return count;
    }

    // Searches nBuffer from start for the first lBoundary bytes of nBoundary; returns the index or -1.
    private static int pos(byte[] nBuffer, int len, int start, byte[] nBoundary, int lBoundary) {

        // With fewer than lBoundary bytes after start, no full match can fit.
        if (len - start < lBoundary)
            return -1;

        for (int i = start; i < len - lBoundary; i++) {
            if (nBuffer[i] == nBoundary[0]) {
                boolean match = true;
                for (int j = 1; j < lBoundary; j++) {
                    if (nBuffer[i + j] != nBoundary[j]) {
                        match = false;
                        break;
                    }
                }
                if (match)
                    return i;
            }
        }
        return -1;
    }


    /**
     * Records the value in the ordered list read by getParam and in the name table, where a
     * repeated name adds a value instead of replacing it. A file path is also recorded for
     * cleanup().
     */
    private void addHashParam(String _field, String _value, int _type) {
        m_params.add(new MultiParam(_field, _value, _type));
        if (m_hashParams.containsKey(_field))
            m_hashParams.get(_field).addElement(_value);
        else {
            Vector v = new Vector();
            v.addElement(_value);
            m_hashParams.put(_field, v);
        }
        if (_type == MP_FILE_PARAM)
            m_multipartFiles.add(_value);
    }

    /**
     * chunkStart marks the first unconsumed byte and len the valid bytes in m_buffer. Part data is
     * written once it is known to hold no delimiter, and each part is stored when the next
     * boundary is reached. Throws IOException if the first read has no boundary.
     */
    private void parse() throws IOException {

        int i = 0;
        int state = PARSE_BOUNDARY;
        File hTempFile = null;
        int bChunkEnd = 0, bMultipartEnd = 0, bBoundaryEnded = 0;
        String currentParamName = null;
        FileOutputStream currentFileStream = null;
        ByteArrayOutputStream currentStringParam = null; // the bytes: a character may be split between two reads
        byte[] bNewLine = CRLF.getBytes();
        // Part data ends at CRLF plus boundary, so the CRLF belongs to the delimiter and not to
        // the value. lBoundary also equals the span from a boundary's first dash to past its
        // trailing CRLF.
        byte[] bBoundaryCheck = (CRLF + m_boundary).getBytes();
        int lBoundary = bBoundaryCheck.length;
        int len = fillBuffer(0);
        int chunkEnd = len;
        int chunkStart;


        // The first boundary has no CRLF before it, so it is searched without one, leaving
        // chunkStart on its first dash.
        chunkStart = pos(m_buffer, len, 0, m_boundary.getBytes(), m_boundary.length());

        if (chunkStart == -1) {
            Helper.DEBUG("MultipartRequest", "parse() no starting boundary found");
            throw new IOException();
        }

        while (true) {
            boolean finishup = false;
            switch (state) {
                case PARSE_BOUNDARY:

                    boolean bFileParam = false;

                    if (currentFileStream != null) {
                        currentFileStream.close();
                        currentFileStream = null;
                        currentStringParam = new ByteArrayOutputStream();
                        currentStringParam.write(hTempFile.getPath().getBytes());
                        hTempFile = null;
                        bFileParam = true;
                    }

                    // On the first pass the name is null and nothing is stored. Data of a part
                    // with no Content-Disposition line is discarded the same way.
                    if (currentParamName != null) {

                        if (currentStringParam != null)
                            addHashParam(currentParamName, currentStringParam.toString(), bFileParam ? MP_FILE_PARAM : MP_STRING_PARAM);
                        currentParamName = null;
                        currentStringParam = null;
                    }

                    if (bMultipartEnd == 1) {
                        finishup = true;
                        break;
                    }

                    state = PARSE_HEADER;
                    // Both the first boundary and one reached after a body leave chunkStart on the
                    // boundary's first dash, so adding lBoundary lands on the first header line.
                    // Example: for boundary "--abc", lBoundary is 7.
                    chunkStart += lBoundary;
                    continue;

                case PARSE_HEADER:

                    int lineEnd = pos(m_buffer, len, chunkStart, bNewLine, bNewLine.length);

                    // Stops at an empty line, where the CRLF sits at chunkStart, or when no CRLF
                    // remains in the buffer.
                    while (lineEnd > 0 && lineEnd != chunkStart) {
                        String currentHeader = new String(m_buffer, chunkStart, lineEnd - chunkStart);

                        if (currentHeader.toLowerCase().startsWith("content-disposition:")) {
                            int paramNameStart = currentHeader.toLowerCase().indexOf(" name=");
                            // Adding 7 skips the space, name= and the opening quote, so
                            // name="file1" yields file1. The " name=" search does not hit "
                            // filename=", because the character before name= is not a space there.
                            currentParamName = currentHeader.substring(paramNameStart + 7, currentHeader.indexOf("\"", paramNameStart + 7));
                            int fileNameStart = currentHeader.toLowerCase().indexOf(" filename=");
                            if (fileNameStart != -1) {
                                hTempFile = File.createTempFile("multi", ".par", m_dirTmp);
                                if (hTempFile != null)
                                    currentFileStream = new FileOutputStream(hTempFile);
                                try {
                                    // fileNameStart is the space before filename=, so the first
                                    // quote after it opens the value. A failure here is ignored:
                                    // no file name is recorded, but the data is still saved.
                                    int startSecondQuote = currentHeader.indexOf("\"", fileNameStart + 1);
                                    String fileName = currentHeader.substring(startSecondQuote + 1, currentHeader.indexOf("\"", startSecondQuote + 1));
                                    m_fileParams.setProperty(currentParamName, fileName);
                                } catch (Throwable t) {
                                }
                            }

                        }
                        chunkStart = lineEnd + 2;
                        lineEnd = pos(m_buffer, len, chunkStart, bNewLine, bNewLine.length);
                    }

                    // headers incomplete in the buffer: read more
                    if (lineEnd == -1) {
                        // Forces the refill below. Header lines already read were consumed, so
                        // only the rest is kept.
                        bChunkEnd = 1;
                        break;
                    }

                    chunkStart += 2;         // skip crlf
                    state = PARSE_BODY;
                    continue;

                case PARSE_BODY:
                    int p = pos(m_buffer, len, chunkStart, bBoundaryCheck, lBoundary);
                    bBoundaryEnded = 0;

                    // A match counts only if two bytes follow it to tell the closing "--" from the
                    // CRLF before the next part. Boundary text followed by anything else is
                    // treated as data.
                    if (p != -1 && p <= len - lBoundary - 2) {
                        if (m_buffer[p + lBoundary] == '-' && m_buffer[p + lBoundary + 1] == '-') {
                            bMultipartEnd = 1;
                            bBoundaryEnded = 1;
                            chunkEnd = p;
                        } else if (m_buffer[p + lBoundary] == '\r' && m_buffer[p + lBoundary + 1] == '\n') {
                            bBoundaryEnded = 1;
                            chunkEnd = p;
                        } else {
                            chunkEnd = len - lBoundary - 2;
                        }
                    } else {
                        // All but the last lBoundary + 2 bytes is data, because those bytes may be
                        // the start of a delimiter cut off by the read.
                        chunkEnd = len - lBoundary - 2;
                    }

                    // Nothing new can be written yet. Since len - chunkEnd is then lBoundary + 2,
                    // the refill check below fires.
                    if (chunkEnd < chunkStart)
                        break;

                    if (currentFileStream == null) {
                        if (currentStringParam == null)
                            currentStringParam = new ByteArrayOutputStream();
                        currentStringParam.write(m_buffer, chunkStart, chunkEnd - chunkStart);
                    } else
                        currentFileStream.write(m_buffer, chunkStart, chunkEnd - chunkStart);

                    chunkStart = chunkEnd;

                    // Skipping the CRLF puts chunkStart on the boundary's first dash, as
                    // PARSE_BOUNDARY expects.
                    if (bBoundaryEnded == 1) {
                        chunkStart += 2;
                        state = PARSE_BOUNDARY;
                    }

                    break;
            }

            if (finishup)
                break;

            // Also refills when fewer than lBoundary + 3 bytes follow chunkEnd, which is too few
            // for a delimiter plus its two classifying bytes. A closing delimiter followed by CRLF
            // leaves lBoundary + 4, so no read follows it. States that continue skip this check.
            if (bChunkEnd == 1 || len - chunkEnd < lBoundary + 3) {
                bChunkEnd = 0;
                int remaining = len - chunkStart;


                // Moves the unconsumed bytes, including any held-back tail, to the front so the
                // next read appends after them.
                for (i = 0; i < remaining; i++) {
                    m_buffer[i] = m_buffer[chunkStart + i];
                }
                i = fillBuffer(remaining);           // read one buffer chunk

                chunkStart = 0;
                len = remaining + i;
                chunkEnd = len;
            }
        }

    }

    public MultipartRequest() {
        m_hashParams = new Hashtable();
        m_params = new Vector();
        m_boundary = generateBoundary();
        m_multipartFiles = new HashSet<String>();
        m_fileParams = new Properties();

    }

    public MultipartRequest(IMSession _session, String _tmpPath) throws IOException {

        String _contentType = _session.request.getHeader("content-type");
        m_params = new Vector();

        // In this mode m_hashParams and m_multipartFiles stay null, and the servlet request
        // answers the getters.
        if (_contentType == null || !_contentType.toLowerCase().startsWith("multipart")) {

            m_request = _session.request;

            Enumeration<String> enumNames = _session.request.getParameterNames();
            while (enumNames.hasMoreElements()) {
                String sParamName = enumNames.nextElement();
                String sValues[] = _session.request.getParameterValues(sParamName);
                if (sValues == null)
                    continue;
                for (int i = 0; i < sValues.length; i++) {
                    m_params.add(new MultiParam(sParamName, sValues[i], MP_STRING_PARAM));
                }
            }

        } else {

            m_hashParams = new Hashtable();
            m_multipartFiles = new HashSet<String>();
            m_fileParams = new Properties();

            int indexOfBoundary = _contentType.indexOf("boundary=");
            // Everything after boundary= is used, with two dashes added to match delimiter lines
            // in the body.
            m_boundary = "--" + _contentType.substring(indexOfBoundary + 9);

            m_inputStream = _session.request.getInputStream();
            m_buffer = new byte[BUFFER_SIZE];
            m_dirTmp = new File(_tmpPath);

            if (!m_dirTmp.exists()) {
                m_dirTmp.mkdir();
            }

            // The stream is closed even when parsing throws; the exception still reaches the
            // caller.
            try {
                parse();
            } finally {
                m_inputStream.close();
            }
        }

    }

    public void setBoundary(String _sBoundary) {
        m_boundary = _sBoundary;
    }


    /**
     * Adds another part for a repeated name; m_hashParams is not updated.
     */
    public void addParam(String _sParamName, String _sValue, int _paramType) {
        MultiParam p = new MultiParam(_sParamName, _sValue, _paramType);
        m_params.add(p);
    }

    /**
     * Overwrites every entry with the same name and type, and appends only if none matched. A
     * same-named entry of the other type gets a new entry beside it.
     */
    public void addOrReplaceParam(String _paramName, String _paramValue, int _paramType) {

        boolean bAdd = true;

        for (int i = 0; i < m_params.size(); i++) {
            MultiParam p = m_params.get(i);
            if (_paramName.equals(p.m_paramName) && _paramType == p.m_paramType) {
                bAdd = false;
                p.m_paramValue = _paramValue;
            }
        }

        if (bAdd) {
            MultiParam p = new MultiParam(_paramName, _paramValue, _paramType);
            m_params.add(p);
        }

    }

    public String getContentType() {
        return "multipart/form-data; boundary=" + m_boundary;
    }

    /**
     * Parts are written in list order, each after a "--boundary" CRLF line; MultiParam.writeTo
     * writes the part itself.
     */
    public void writeMultipartBodyTo(OutputStream out) throws IOException {

        String sDelim = ("--" + m_boundary + CRLF);
        String sEndDelim = ("--" + m_boundary + "--" + CRLF);
        byte[] bDelim = sDelim.getBytes();

        for (int i = 0; i < m_params.size(); i++) {
            MultiParam p = m_params.get(i);
            out.write(bDelim);
            p.writeTo(out);
        }
        out.write(sEndDelim.getBytes());
    }

    public int getBodyLength() throws IOException {
        String sDelim = ("--" + m_boundary + CRLF);
        String sEndDelim = ("--" + m_boundary + "--" + CRLF);
        int lDelim = sDelim.length();
        int lEndDelim = sEndDelim.length();
        int lBody = 0;

        for (int i = 0; i < m_params.size(); i++) {
            MultiParam p = m_params.get(i);
            lBody += lDelim + p.getLength();
        }

        lBody += lEndDelim;
        return lBody;
    }

    /**
     * Each copy returns the offset where the next one starts.
     */
    public byte[] getMultipartBody() throws IOException {

        String sDelim = ("--" + m_boundary + CRLF);
        String sEndDelim = ("--" + m_boundary + "--" + CRLF);

        byte[] bBody = new byte[getBodyLength()];
        byte[] bDelim = sDelim.getBytes();
        long lStart = 0;
        for (int i = 0; i < m_params.size(); i++) {
            MultiParam p = m_params.get(i);
            lStart = MultiParam.copyBytes(bDelim, bBody, lStart);
            lStart = p.getBytes(bBody, lStart);
        }

        MultiParam.copyBytes(sEndDelim.getBytes(), bBody, lStart);
        return bBody;
    }


    public Enumeration<String> getParameterNames() {

        if (m_request != null)
            return m_request.getParameterNames();
        else
            return m_hashParams.keys();
    }

    /**
     * The first value in body order; for a file part this is its temp path.
     */
    public String getParameter(String _parName) {


        if (m_request != null)
            return m_request.getParameter(_parName);
        else {
            Vector<String> v = m_hashParams.get(_parName);
            if (v == null || v.isEmpty())
                return null;
            return v.firstElement();
        }
    }

    public String[] getParameterValues(String _parName) {


        if (m_request != null)
            return m_request.getParameterValues(_parName);
        else {
            Vector<String> v = m_hashParams.get(_parName);
            if (v == null || v.isEmpty())
                return null;
            return v.toArray(new String[0]);
        }
    }

    /**
     * The file name comes from the filename attribute, not the temp path.
     */
    public String getFileNameFor(String _fileParName) {

        if (m_request != null)
            return null;
        else
            return m_fileParams != null ? m_fileParams.getProperty(_fileParName) : null;

    }

    public String getHeader(String _headerName) {

        if (m_request != null)
            return m_request.getHeader(_headerName);
        else
            return null;
    }

    /**
     * Also true for instances built with the no-argument constructor, since only the non-multipart
     * path sets m_request.
     */
    public boolean isMultiPart() {
        return m_request == null;
    }

    /**
     * Parameter values still hold the deleted paths, so files must not be read through them after
     * this call.
     */
    public void cleanup() {
        if (m_multipartFiles == null)
            return;
        for (String sPar : m_multipartFiles) {
            new File(sPar).delete();
        }
    }

    /**
     * Returns the first value with this name, of either type. It works in every mode and, unlike
     * getParameter, sees values added or replaced later.
     */
    public String getParam(String name) {

        for (int i = 0; i < m_params.size(); i++) {
            MultiParam p = m_params.get(i);
            if (name.equals(p.m_paramName)) {
                return p.m_paramValue;
            }
        }
        return null;
    }

}
