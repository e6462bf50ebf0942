package com.bitsuites.adapters;

/**
 * Marks the object that keeps the views of one list row.
 */
public interface ViewHolder {
}
