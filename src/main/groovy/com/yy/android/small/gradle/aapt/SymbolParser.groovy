/*
 * Reads the R.txt symbol file that aapt writes.
 */
package com.yy.android.small.gradle.aapt

import groovy.transform.EqualsAndHashCode

class SymbolParser {

    /** One resource, equal to another of the same type and name. */
    @EqualsAndHashCode
    static class Entry {
        String type
        String name

        Entry(String type, String name) {
            this.type = type
            this.name = name
        }

        String toString() {
            return "${type}/${name}"
        }
    }

    /**
     * Maps each `type/name` of lines `int <type> <name> <value>` or `int[] styleable <name> {...}`
     * to [type, name, id, idStr].
     */
    static Map<String, Map> getResourceEntries(File file) {
        Map<String, Map> entries = [:]
        file.eachLine { String line ->
            String[] parts = line.trim().split(/\s+/, 4)
            if (parts.length < 4 || !parts[0].startsWith('int')) {
                return
            }
            String idStr = parts[3].trim()
            Integer id = parts[0] == 'int' ? Integer.decode(idStr) : null
            entries.put("${parts[1]}/${parts[2]}".toString(), [type: parts[1], name: parts[2], id: id, idStr: idStr])
        }
        return entries
    }
}
