/*
 * Writes text records and raw bytes to a plain file, a zip archive or a stream the caller
 * supplies. In mode 0, text goes through a BufferedWriter and bytes go straight to the byte
 * stream. In other modes every write is collected in an in-memory byte array that doubles when
 * full, and only flush writes it out; FermerZipEntry and close call flush, and in mode 2 flush
 * encodes the array first. Text records are built in the shared field ligne: WriteNom starts a
 * line with a tag, the Write* methods append tab-terminated values, and WriteEOL, Writeln or
 * WriteStringStandard emit the line and clear ligne and nom. Call open, or OuvrirZip and then
 * OuvrirZipEntry, before writing, and call close at the end.
 */
package lpl.io.file;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lpl.util.cryptography.Cryptographie;

/**
 * Ecriture de fichiers
 *      <p>
 *               Permet :
 *               <ul>
 *               <li>ouverture/fermeture de fichier zip ou non</li>
 *               <li>écriture dans un fichier ou dans une stream</li>
 *               <li>écriture de String, Integer, Float, Double séparés par des tabulations</li>
 *               <li>écriture d'octets</li>
 *               <li>avec gestion de l'encodage</li>
 *               <li>avec un buffer en mémoire hors du mode normal, crypté lors de l'écriture en mode 2</li>
 *               </ul>
 */

public class FileWriter extends FileMode {

    /**
     * 2^20 = 1048576 bytes, the first size of the memory buffer used in modes other than 0. The
     * buffer doubles whenever it is full.
     */
    private static int BUFFER = (int) Math.pow(2, 20);

    /**
     * Used for text only in mode 0, and created in open or OuvrirZipEntry.
     */
    private BufferedWriter bufferedWriter;

    private BufferedOutputStream bufferedOutputStream;

    private ZipOutputStream zipOutputStream;

    /**
     * When this is not null, open wraps this stream instead of opening the file.
     */
    private OutputStream stream = null;

    private String file_encoding_format;

    /**
     * Mode is forced to 0, so writes pass straight through the writers.
     */
    public FileWriter(File file) {
        super(file);
        mode = 0;
    }

    public FileWriter(File dir, String file_name) {
        this(new File(dir.getPath(), file_name));
    }

    public FileWriter(int type_mode, File file, String zip_name) {
        this(type_mode, new File(file, zip_name));
    }

    public FileWriter(int type_mode, String zip_name) {
        this(type_mode, new File(zip_name));
    }

    public FileWriter(int type_fichier, File file) {
        super(type_fichier, file);
    }

    /**
     * Hands a null file to FileMode, so only the stream branch of open applies.
     */
    public FileWriter(OutputStream stream) {
        super(0, null, false);
        this.stream = stream;
    }

    /**
     * The encoding must be set before open, because open builds the OutputStreamWriter from it;
     * null means the platform default.
     */
    public void open(String file_encoding_format) {
        setFileEncodingFormat(file_encoding_format);
        this.open();
    }

    @Override
    public void open() {

        // ===========================================================================
        // Creation du flux
        // ===========================================================================
        if (stream != null) {

            // ---------------------------------------------------------------------------
            // Utilisation d'un Buffer (facultatif)
            // ---------------------------------------------------------------------------
            bufferedOutputStream = (stream instanceof BufferedOutputStream) ? (BufferedOutputStream) stream : new BufferedOutputStream(
                    stream);

            // ---------------------------------------------------------------------------
            // Ecriture des caracteres avec l'encodage choisi (ou celui par defaut)
            // ---------------------------------------------------------------------------
            try {
                bufferedWriter = new BufferedWriter((file_encoding_format == null) ? new OutputStreamWriter(stream)
                        : new OutputStreamWriter(stream, file_encoding_format));
            } catch (UnsupportedEncodingException exc) {
                // An unknown encoding name is rethrown as an unchecked exception.
                throw new IllegalArgumentException(exc);
            }
        } else {
            try {
                // FileOutputStream creates or truncates the file, so the existence check below
                // normally passes once this call succeeds.
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
                if (file.exists()) {
                    if (mode == 0) {
                        if (file_encoding_format == null) {
                            bufferedWriter = new BufferedWriter(new OutputStreamWriter(fileOutputStream));
                        } else {
                            bufferedWriter = new BufferedWriter(new OutputStreamWriter(fileOutputStream, file_encoding_format));
                        }
                    } else {
                        // Outside mode 0 no writer is built; writes are collected in memory,
                        // starting from the 2^20-byte size.
                        SetBuffer(BUFFER);
                    }
                }
            } catch (UnsupportedEncodingException exc) {
                throw new IllegalArgumentException(exc);
            } catch (Exception exc) {
                // Other failures, such as an unwritable path, are only printed, and the streams
                // stay null.
                exc.printStackTrace();
            }
        }
    }

    /**
     * Opens the archive itself; entries are then added one at a time with OuvrirZipEntry and ended
     * with FermerZipEntry.
     */
    @Override
    protected void OuvrirZip() {
        try {
            zipOutputStream = new ZipOutputStream(new FileOutputStream(file));
            bufferedOutputStream = new BufferedOutputStream(zipOutputStream);
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    public int OuvrirZipEntry(int mode, String nom) {
        return OuvrirZipEntry(mode, nom, -1);
    }

    /**
     * Returns 0 on success and -1 on failure or when mode is 3; for mode 3 the current mode is
     * left unchanged, and otherwise the given mode replaces it for this entry.
     */
    public int OuvrirZipEntry(int mode, String nom, int size) {
        if (mode == 3) {
            return -1;
        }
        this.mode = mode;
        try {
            zipEntry = new ZipEntry(nom);
            zipOutputStream.putNextEntry(zipEntry);
            if (mode == 0) {
                bufferedWriter = new BufferedWriter(new OutputStreamWriter(zipOutputStream));
            } else {
                // When size is not -1, it is recorded as the entry's uncompressed size.
                zipEntry.setMethod(ZipEntry.DEFLATED);
                if (size != -1) {
                    zipEntry.setSize(size);
                }
                SetBuffer(BUFFER);
            }
            return 0;
        } catch (Exception exc) {
            exc.printStackTrace();
            return -1;
        }
    }

    /**
     * Ends the current entry: in mode 0 it flushes the text writer into the archive; otherwise
     * flush writes the memory buffer.
     */
    public void FermerZipEntry() {
        try {
            if (mode == 0) {
                bufferedWriter.flush();
                zipOutputStream.flush();
                zipOutputStream.closeEntry();
            } else {
                flush();
            }
            zipOutputStream.closeEntry();
        } catch (Exception exc) {
            System.out.println("error");
            exc.printStackTrace();
        }
    }

    /**
     * Writes the first pos bytes of data to the zip or file stream, then drops the array and
     * resets pos to 0.
     */
    private void flush() {
        if (mode == 2) {
            // In mode 2 the buffer is encoded in place with fixed parameters before any byte
            // leaves memory.
            Cryptographie.encode(data, 2890843577L, 7);
        }
        try {
            if (isZip) {
                zipOutputStream.write(data, 0, pos);
                zipOutputStream.flush();
            } else {
                bufferedOutputStream.write(data, 0, pos);
                bufferedOutputStream.flush();
            }
            data = null;
            pos = 0;
        } catch (Exception exc) {
            System.out.println("error");
            exc.printStackTrace();
        }
    }

    /**
     * For zip output, finish writes the archive's central directory before the stream closes, so
     * entries should already be ended by FermerZipEntry. For plain output, the text writer or the
     * memory buffer is flushed before the byte stream closes.
     */
    public void close() {
        try {
            if (isZip) {
                zipOutputStream.finish();
                zipOutputStream.close();
            } else {
                if (mode == 0) {
                    bufferedWriter.flush();
                } else {
                    flush();
                }
                bufferedOutputStream.close();
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    public boolean Exists() {
        return file.exists();
    }

    /** Stores b in the memory buffer, which doubles when it is full. */
    private void store(byte b) {
        // Example: once the first 1048576-byte array is full, the next byte copies it into a
        // 2097152-byte array.
        if (pos == data.length) {
            data = Arrays.copyOf(data, 2 * data.length);
        }
        data[pos++] = b;
    }

    /**
     * Appends t and a newline to any values pending in ligne, emits the whole line, then clears
     * ligne and nom; a null t adds only the newline.
     */
    private void Writeln(String t) {
        ligne = ((ligne == null) ? "" : ligne) + ((t == null) ? "" : t) + "\n";
        try {
            if (mode == 0) {
                bufferedWriter.write(ligne);

            } else {
                for (int i = 0; i < ligne.length(); i++) {
                    // Outside mode 0 each char is cast to a single byte, so the encoding setting
                    // plays no part.
                    store((byte) ligne.charAt(i));
                }
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
        ligne = null;
        nom = null;
    }

    /**
     * Only appends to ligne; nothing is written until a line-ending method runs.
     */
    private void Write(String t) {
        ligne = ((ligne == null) ? "" : ligne) + ((t == null) ? "" : t) + "\t";
    }

    /**
     * Works like Writeln but adds no separator and no newline.
     */
    public void WriteStringStandard(String t) {
        ligne = ((ligne == null) ? "" : ligne) + ((t == null) ? "" : t);
        try {
            if (mode == 0) {
                bufferedWriter.write(ligne);
            } else {
                for (int i = 0; i < ligne.length(); i++) {
                    store((byte) ligne.charAt(i));
                }
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
        ligne = null;
        nom = null;
    }

    /**
     * Replaces the final tab left by Write with a newline, so "<a>\t1\t" becomes "<a>\t1\n"; with
     * nothing pending it emits a bare newline.
     */
    public void WriteEOL() {
        if (ligne == null) {
            ligne = "\n";
        } else {
            if (ligne.endsWith("\t")) {
                ligne = ligne.substring(0, ligne.length() - 1) + "\n";
            }
        }
        try {
            if (mode == 0) {
                bufferedWriter.write(ligne);
            } else {
                for (int i = 0; i < ligne.length(); i++) {
                    store((byte) ligne.charAt(i));
                }
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
        ligne = null;
        nom = null;
    }

    /**
     * Discards any pending values and starts a new line with the tag; for example, WriteNom("x")
     * sets ligne to "<x>\t".
     */
    public void WriteNom(String t) {
        nom = t;
        ligne = new StringBuilder().append('<').append(t).append('>').append('\t').toString();
    }

    public void WriteString(String t) {
        Write(t);
    }

    public void WriteInteger(int t) {
        Write("" + t);
    }

    public void WriteFloat(float t) {
        Write("" + t);
    }

    public void WriteDouble(double t) {
        Write("" + t);
    }

    public void WritelnString(String t) {
        Writeln(t);
    }

    public void WritelnInteger(int t) {
        Writeln("" + t);
    }

    public void WritelnDouble(double t) {
        Writeln("" + t);
    }

    /**
     * In mode 0 the bytes go straight to the zip or buffered stream; otherwise they are added to
     * the memory buffer.
     */
    public void WriteBytes(byte[] b_array) {
        try {
            if (mode == 0) {
                if (isZip) {
                    zipOutputStream.write(b_array);
                } else {
                    bufferedOutputStream.write(b_array);
                }
            } else {
                for (int i = 0; i < b_array.length; i++) {
                    store(b_array[i]);
                }
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    public void WriteByte(byte b) {
        try {
            if (mode == 0) {
                if (isZip) {
                    zipOutputStream.write(b);
                } else {
                    bufferedOutputStream.write(b);
                }
            } else {
                store(b);
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    public String getFileEncodingFormat() {
        return file_encoding_format;
    }

    /**
     * Takes effect only on the next call to open.
     */
    public void setFileEncodingFormat(String file_encoding_format) {
        this.file_encoding_format = file_encoding_format;
    }

}
