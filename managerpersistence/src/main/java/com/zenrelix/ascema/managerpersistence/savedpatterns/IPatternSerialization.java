package com.zenrelix.ascema.managerpersistence.savedpatterns;

/**
 * The result type of asObject is inferred from the caller's target, so a wrong type fails only at
 * runtime.
 */
public interface IPatternSerialization {
    /**
     * Recrée un objet depuis un byte array
     * @param buffer Le byte array du moment où le pattern a été enregistré
     * @return Le resultat du byte array
     */
    public <T> T asObject(byte[]buffer);

    /**
     * Serialise un pattern en byte array pour l'enregistrer
     * @param buffer Le buffer de données du pattern
     * @return Le resultat du buffer de données
     */
    public <T> byte[] asByteArray(T buffer);
}
