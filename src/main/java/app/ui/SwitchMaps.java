package app.ui;

/** Sin contenido propio: las tablas de los switch sobre enums del dominio las genera el compilador. */
public abstract class SwitchMaps {
}
