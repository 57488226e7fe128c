/*
 * Carries one camera's values as plain fields, with a setter for each field. Only id, description,
 * model and active have getters.
 */
package com.fpt.mywirelesscamera.bean;

/**
 * One row of the cameras table.
 */
public class CameraBean {
    private int id;
    private String description;
    private String module_id;
    private String model;
    private int admin_rights;
    private int active;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setModule_id(String module_id) {
        this.module_id = module_id;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setAdmin_rights(int admin_rights) {
        this.admin_rights = admin_rights;
    }

    public int getActive() {
        return active;
    }

    public void setActive(int active) {
        this.active = active;
    }
}
