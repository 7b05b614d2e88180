package com.tormerix.database.model;

/**
 * A table row; a DAO's setData/getContentValues turn its subclass into columns and back.
 */
public class BaseModel {
}
