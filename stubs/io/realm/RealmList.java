// Stand-in for Realm's Java API (io.realm, 4.x era): the native Realm library cannot load on the JVM,
// so this small object database stores, queries, sorts and notifies in plain Java.
package io.realm;

import java.util.ArrayList;

/**
 * A list field of a stored object: of other stored objects or of plain values such as Strings.
 */
public class RealmList<E> extends ArrayList<E> implements OrderedRealmCollection<E> {

    public RealmList() {
        super();
    }
}
