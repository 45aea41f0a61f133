/*
 * Holds the fields of one registration or invitation request as immutable strings set once in the
 * constructor and read back through getters. Servidor fills them from request fields 1 to 9, and
 * the tests build them directly.
 */
package distribuidos;

/**
 * What a client sends to register a resident or a visitor, or to ask for an invitation. The
 * fields come in the constructor's order.
 */
public class Registro {

    private final String cedula;
    private final String nombres;
    private final String apellidos;
    private final String sexo;
    private final String email;
    private final String celular;
    private final String fecha;
    /**
     * Stored as given: Servidor and the tests pass a BCrypt hash here, never the plain password.
     */
    private final String contraseña;
    private final String ciudadela;

    public Registro(String cedula, String nombres, String apellidos, String sexo, String email,
            String celular, String fecha, String contraseña, String ciudadela) {
        this.cedula = cedula;
        this.nombres = nombres;
        this.apellidos = apellidos;
        this.sexo = sexo;
        this.email = email;
        this.celular = celular;
        this.fecha = fecha;
        this.contraseña = contraseña;
        this.ciudadela = ciudadela;
    }

    public String getCedula() {
        return cedula;
    }

    public String getNombres() {
        return nombres;
    }

    public String getApellidos() {
        return apellidos;
    }

    public String getSexo() {
        return sexo;
    }

    public String getEmail() {
        return email;
    }

    public String getCelular() {
        return celular;
    }

    public String getFecha() {
        return fecha;
    }

    public String getContraseña() {
        return contraseña;
    }

    public String getCiudadela() {
        return ciudadela;
    }
}
