/*
 * Hour and minute pair whose toString zero-pads values below 10, so 9 and 5 become "09:05".
 */
package com.ixtavan.aqtask.model;

public class HoraM {
    public int horas;
    public int minutos;

    public HoraM(int hora, int minutos) {
        this.horas = hora;
        this.minutos = minutos;
    }

    public String toString() {
        return (((horas < 10) ? "0" : "") + horas + ":" + ((minutos < 10) ? "0" : "") + minutos);
    }
}
