package fi.dy.masa.litematica.materials;

/** Stand-in for Litematica's material list type. */
public interface IMaterialList {
}
