/*
 * Holds one session payment record as public fields and orders records by registration time, then
 * by session time. The long constructor fills every field it takes. The two short ones set only
 * display fields, copy dataSessao into dataRegisto so compareTo has a registration time, and store
 * the literal "null" in dataInativacao, which the payments adapter reads as having no inactivation
 * date.
 */
package com.belvidex.FitnessFactory.library.ptInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PtPayment implements Comparable<PtPayment> {
    public Integer idPagamentoSessoes, fk_idClientesPeriodosSessoes, duracao, numFuncionarioAtribuidorSessao, idProfSessao;

    public String dataRegisto, estado, dataSessao, dataInativacao, profSessao, descricaoOpcaoReserva, previousPeriod;
    public String sentTo=null;

    public Integer transation;

    public PtPayment(Integer idPagamentoSessoes, Integer fk_idClientesPeriodosSessoes, Integer duracao, Integer numFuncionarioAtribuidorSessao, String dataRegisto, String estado, String dataSessao, Integer idProfSessao, String profSessao, String dataInativacao, Integer transation, String previousPeriod, String sentTo){
        this.idPagamentoSessoes= idPagamentoSessoes;
        this.fk_idClientesPeriodosSessoes = fk_idClientesPeriodosSessoes;
        this.duracao = duracao;
        this.numFuncionarioAtribuidorSessao = numFuncionarioAtribuidorSessao;
        this.dataRegisto = dataRegisto;
        this.estado = estado;
        this.dataSessao = dataSessao;
        this.idProfSessao = idProfSessao;
        this.profSessao = profSessao;
        this.dataInativacao = dataInativacao;
        this.transation = transation;
        this.previousPeriod = previousPeriod;
        this.sentTo = sentTo;
    }

    public PtPayment(Integer duracao, Integer numFuncionarioAtribuidorSessao, Integer idProfSessao, String estado, String profSessao, String dataSessao){
        this.duracao = duracao;
        this.numFuncionarioAtribuidorSessao = numFuncionarioAtribuidorSessao;
        this.idProfSessao = idProfSessao;
        this.estado = estado;
        this.profSessao = profSessao;
        this.dataSessao = dataSessao;
        this.dataRegisto = dataSessao;
        this.dataInativacao="null";
    }

    public PtPayment(String descricaoOpcaoReserva, Integer numFuncionarioAtribuidorSessao, Integer idProfSessao, String estado, String profSessao, String dataSessao){
        this.descricaoOpcaoReserva = descricaoOpcaoReserva;
        this.numFuncionarioAtribuidorSessao = numFuncionarioAtribuidorSessao;
        this.idProfSessao = idProfSessao;
        this.estado = estado;
        this.profSessao = profSessao;
        this.dataSessao = dataSessao;
        this.dataRegisto = dataSessao;
        this.dataInativacao="null";
    }

    @Override
    public int compareTo(PtPayment ptPayment) {
        // The pattern requires seconds, so any string without them, or any other unparseable one,
        // counts as the current time; now is captured once per call, so two such values compare
        // equal.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date now = new Date();
        Date thisTransationDate;
        Date thisReservationDate;
        Date otherTransationDate;
        Date otherReservationDate;

        try {
            thisTransationDate = dateFormatter.parse(dataRegisto);
        } catch (ParseException e) {
            thisTransationDate = now;
        }

        try {
            thisReservationDate = dateFormatter.parse(dataSessao);
        } catch (ParseException e) {
            thisReservationDate = now;
        }

        try {
            otherTransationDate = dateFormatter.parse(ptPayment.dataRegisto);
        } catch (ParseException e) {
            otherTransationDate = now;
        }

        try {
            otherReservationDate = dateFormatter.parse(ptPayment.dataSessao);
        } catch (ParseException e) {
            otherReservationDate = now;
        }

        // The later registration sorts after. For equal registrations, the earlier session sorts
        // after, and equal sessions give 0; for example, the same registration with this session
        // earlier than the other returns 1.
        if (thisTransationDate.after(otherTransationDate))
            return 1;

        if (thisTransationDate.equals(otherTransationDate)) {
            if (thisReservationDate.before(otherReservationDate))
                return 1;
            if (thisReservationDate.equals(otherReservationDate))
                return 0;
        }

        // Reached when this registration is earlier, or when registrations are equal and this
        // session is later.
        return -1;
    }
}
