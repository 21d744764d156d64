package com.belvidex.FitnessFactory.library.ptInfo;

/**
 * A PT sessions period of the member. The totals are counted from the payments after loading.
 */
public class PtPeriod implements Comparable<PtPeriod> {

    public Integer idClientesPeriodosSessoes;
    public String dataInicial, dataFinal;
    public int active, fk_idTipoPeriodoReserva, numTotalPagamentos;
    public int totalInactive = 0, totalReservations = 0, totalSessions = 0;

    public PtPeriod(Integer idClientesPeriodosSessoes, String dataInicial, String dataFinal, int active,
                    int fk_idTipoPeriodoReserva, int numTotalPagamentos) {
        this.idClientesPeriodosSessoes = idClientesPeriodosSessoes;
        this.dataInicial = dataInicial;
        this.dataFinal = dataFinal;
        this.active = active;
        this.fk_idTipoPeriodoReserva = fk_idTipoPeriodoReserva;
        this.numTotalPagamentos = numTotalPagamentos;
    }

    /** Newest first, by start date (yyyy-MM-dd compares as text). */
    @Override
    public int compareTo(PtPeriod other) {
        String mine = dataInicial == null ? "" : dataInicial;
        String theirs = other.dataInicial == null ? "" : other.dataInicial;
        return theirs.compareTo(mine);
    }
}
