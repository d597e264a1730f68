/*
 * Replaces reads of constant R fields (`GETSTATIC com/a/R$id.x`) in class files by the constant
 * itself, so the code no longer needs the R classes.
 */
package com.yy.android.small.gradle.util

import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.FieldVisitor
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes

import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

class SimplifyRUtils {

    /** Rewrites the class files of a folder, or one class file, with the R constants of its class folder. */
    static void replaceDirRFields(File file) {
        // A lone class file finds its class folder by cutting its internal name plus `.class` off
        // the path; for example, /out/com/a/Main.class holding class com/a/Main gives /out/.
        File root = file.isDirectory() ? file : new File(file.path - "${new ClassReader(file.bytes).className}.class")
        List<File> classes = []
        root.eachFileRecurse { if (it.name.endsWith('.class')) classes.add(it) }
        Map<String, Object> constants = [:]
        // Only files named R.class or R$*.class are read, and collectConstants checks the class
        // name as well.
        classes.findAll { it.name ==~ /R(\$.+)?\.class/ }.each { collectConstants(it.bytes, constants) }
        (file.isDirectory() ? classes : [file]).each { File f ->
            byte[] out = replaceFields(f.bytes, constants)
            // A null result, for R classes or classes with nothing to replace, leaves the file
            // untouched.
            if (out != null) f.bytes = out
        }
    }

    /** Rewrites the class files of a jar in place, with the R constants that the jar holds. */
    static void replaceJarRFields(File jar) {
        // Every entry is read into memory first, because the same path is then overwritten; the
        // linked map keeps the entry order, and folders map to null.
        Map<String, byte[]> entries = new LinkedHashMap<>()
        new ZipFile(jar).withCloseable { zip ->
            zip.entries().each { ZipEntry e -> entries.put(e.name, e.directory ? null : zip.getInputStream(e).bytes) }
        }
        Map<String, Object> constants = [:]
        // The constants come only from R classes inside this jar.
        entries.each { name, bytes -> if (name.endsWith('.class')) collectConstants(bytes, constants) }
        new ZipOutputStream(new FileOutputStream(jar)).withCloseable { out ->
            entries.each { name, bytes ->
                out.putNextEntry(new ZipEntry(name))
                if (bytes != null) {
                    // Non-class entries, and classes with no known R read, are written back byte
                    // for byte.
                    out.write(name.endsWith('.class') ? (replaceFields(bytes, constants) ?: bytes) : bytes)
                }
                out.closeEntry()
            }
        }
    }

    private static boolean isRClass(String internalName) {
        // Matches R or R$inner at any package depth, such as com/a/R$id, but not com/a/BR.
        return internalName ==~ /(.*\/)?R(\$.+)?/
    }

    private static void collectConstants(byte[] bytes, Map<String, Object> constants) {
        ClassReader reader = new ClassReader(bytes)
        if (!isRClass(reader.className)) return
        reader.accept(new ClassVisitor(Opcodes.ASM6) {
            @Override
            FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
                // Only static fields with a constant value are kept, keyed owner.name; for
                // example, com/a/R$string.app_name maps to 0x7f0b0001. Styleable arrays have no
                // constant value, so reads of them stay.
                if (value != null && (access & Opcodes.ACC_STATIC) != 0) {
                    constants.put("${reader.className}.${name}".toString(), value)
                }
                return null
            }
        }, ClassReader.SKIP_CODE)
    }

    /** The rewritten class, or null when it reads no known R constant. */
    private static byte[] replaceFields(byte[] bytes, Map<String, Object> constants) {
        ClassReader reader = new ClassReader(bytes)
        // R classes are never rewritten, so the fields they define stay in place.
        if (isRClass(reader.className)) return null
        boolean changed = false
        // Flag 0 means no frames or max sizes are recomputed. A GETSTATIC and the LDC that
        // replaces it push the same number of stack slots, so the existing values stay valid.
        ClassWriter writer = new ClassWriter(0)
        reader.accept(new ClassVisitor(Opcodes.ASM6, writer) {
            @Override
            MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
                return new MethodVisitor(Opcodes.ASM6, super.visitMethod(access, name, desc, signature, exceptions)) {
                    @Override
                    void visitFieldInsn(int opcode, String owner, String field, String fieldDesc) {
                        // Only static reads are replaced; PUTSTATIC and instance field accesses
                        // pass through unchanged.
                        Object value = opcode == Opcodes.GETSTATIC ? constants.get("${owner}.${field}".toString()) : null
                        if (value == null) {
                            super.visitFieldInsn(opcode, owner, field, fieldDesc)
                        } else {
                            changed = true
                            super.visitLdcInsn(value)
                        }
                    }
                }
            }
        }, 0)
        return changed ? writer.toByteArray() : null
    }
}
