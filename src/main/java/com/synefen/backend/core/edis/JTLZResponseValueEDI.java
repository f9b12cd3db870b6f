package com.synefen.backend.core.edis;

import java.util.Objects;

/**
 * One reply of the JTLZ service as it goes into a batch file: the reply file's name, the reply and
 * whether its upload succeeded.
 */
public class JTLZResponseValueEDI {
    private String fileName;
    private String result;
    private boolean rt;

    public static JTLZResponseValueEDI create(String fileName, String result, boolean rt) {
        JTLZResponseValueEDI edi = new JTLZResponseValueEDI();
        edi.fileName = fileName;
        edi.result = result;
        edi.rt = rt;
        return edi;
    }

    public String getFileName() {
        return fileName;
    }

    public String getResult() {
        return result;
    }

    public boolean isRt() {
        return rt;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof JTLZResponseValueEDI)) {
            return false;
        }
        JTLZResponseValueEDI other = (JTLZResponseValueEDI) o;
        return rt == other.rt && Objects.equals(fileName, other.fileName) && Objects.equals(result, other.result);
    }

    @Override
    public int hashCode() {
        return Objects.hash(fileName, result, rt);
    }
}
