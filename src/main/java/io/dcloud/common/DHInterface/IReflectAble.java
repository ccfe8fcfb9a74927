package io.dcloud.common.DHInterface;

/**
 * Marks a class whose members are reached by name (reflection), so they must keep their names.
 */
public interface IReflectAble {
}
