/*
 * Maps the "nivel4" table through ORMLite with a generated id and a single "nivel" string column;
 * the one-argument constructor sets that string and leaves id at 0 until insert.
 */
package net.lanvivik.tropicalimentos.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "nivel4")
public class Nivel4 implements Serializable {

    private static final long serialVersionUID = 938875860221246684L;

    public static final String NIVEL = "nivel";

    @DatabaseField(columnName = "id" , generatedId = true)
    public int id;

    @DatabaseField(columnName = "nivel")
    private String nivel;

    public Nivel4(){
    }

    public Nivel4(String nivel){
        this.nivel = nivel;
    }

    @Override
    public String toString() {
        return "Nivel4{" +
                "id=" + id +
                ", nivel='" + nivel + '\'' +
                '}';
    }

    public int getId() {
        return id;
    }

    /**
     * Overwrites the generated id; ORMLite updates and deletes find the row by this id, so setting
     * it changes which row they touch.
     */
    public void setId(int id) {
        this.id = id;
    }

    public String getNivel() {
        return nivel;
    }

    public void setNivel(String nivel) {
        this.nivel = nivel;
    }
}
