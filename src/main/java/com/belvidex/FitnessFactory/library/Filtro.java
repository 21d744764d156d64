/*
 * A filter entry with an id, a description and an active flag, sorted by id.
 */
package com.belvidex.FitnessFactory.library;

public class Filtro implements Comparable<Filtro> {

    public Integer id;
    public String desc;
    public Boolean active;


    public Filtro(Integer id, String desc, Boolean active) {
        this.id = id;
        this.desc = desc;
        this.active = active;
    }

    @Override
    public int compareTo(Filtro filtro) {
        // Orders by id ascending; the ids are unboxed, so a null id throws NullPointerException.
        if (this.id > filtro.id) {
            return 1;
        } else if (this.id.equals(filtro.id)) {
            return 0;
        } else {
            return -1;
        }
    }
}
