/*
 * Stores one user's login, password, token, name, email and link as a row in the ORMLite table
 * "user", with a key the database generates. The column-name constants are private, so only this
 * class refers to them. There are no setters, so values come only from the six-argument
 * constructor or from ORMLite loading a row.
 */
package net.lanvivik.tropicalimentos.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "user")
public class User {

    @DatabaseField(generatedId = true, columnName = "id")
    public int id;
    @DatabaseField(columnName = LOGIN)
    private String login;
    @DatabaseField(columnName = PASSWORD)
    private String password;
    @DatabaseField(columnName = TOKEN)
    private String token;
    @DatabaseField(columnName = NOMBRE)
    private String nombre;
    @DatabaseField(columnName = EMAIL)
    private String email;
    @DatabaseField(columnName = LINK)
    private String link;

    private static final String LOGIN = "login";
    private static final String PASSWORD = "password";
    private static final String TOKEN = "token";
    private static final String NOMBRE = "nombre";
    private static final String EMAIL = "email";
    private static final String LINK = "link";

    /**
     * ORMLite calls this no-argument constructor and then fills the annotated fields when it reads
     * a row.
     */
    public User() {}

    /**
     * Copies the six values as given, with no checks, so null or empty arguments are stored
     * unchanged. id stays 0 until the row is inserted.
     */
    public User(String login, String password, String token, String nombre, String email, String link) {
        this.login = login;
        this.password = password;
        this.token = token;
        this.nombre = nombre;
        this.email = email;
        this.link = link;
    }

    public String getLogin() {
        return login;
    }

    public String getToken() {
        return token;
    }

    public String getNombre() {
        return nombre;
    }

    public String getEmail() {
        return email;
    }

    public String getLink() {
        return link;
    }
}
