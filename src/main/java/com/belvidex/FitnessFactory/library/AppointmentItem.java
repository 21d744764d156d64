package com.belvidex.FitnessFactory.library;

/**
 * One row of the appointments calendar. tipo: 0 the "no events" placeholder, 1 task, 2 group
 * class history, 3 training plan history, 4 PT session, 5 gym entry, 6 PT session without a
 * session id. Every row has data_tarefa (yyyy-MM-dd) and hora_tarefa (HH:mm, possibly "").
 */
public class AppointmentItem implements Comparable<AppointmentItem> {

    public Integer tipo;
    public String idTarefas;
    public String idHistorico;
    public String idStatusConfirmacao;
    public String descricaoStatusConfirmacao;
    public String data_tarefa;
    public String hora_tarefa;
    public String dataFimTarefa;
    public String data_conclusao;
    public String observacoes;
    public String descricaoTipoTarefa;
    public String funcionarioResponsavel;
    public String funcionarioFinalizou;
    public String corTarefa;
    public String dataUltimaAlteracao;
    public String numFuncionario;
    public String fk_idStatusTarefa;
    // history rows (tipo 2, 3)
    public String data_finalizacao;
    public String numEsquema;
    public String nome;
    public String descricaoPlano;
    // PT sessions and entries (tipo 4, 5, 6)
    public String idReservasSessoesPT;
    public String nickname;
    public String duracao;
    public String descricaoReserva;

    /** Task (tipo 1), or the placeholder (tipo 0). dataFimTarefa is the end hour, HH:mm. */
    public AppointmentItem(Integer tipo, String idTarefas, String idStatusConfirmacao, String descricaoStatusConfirmacao,
                           String data_tarefa, String hora_tarefa, String dataFimTarefa, String data_conclusao,
                           String observacoes, String descricaoTipoTarefa, String funcionarioResponsavel,
                           String funcionarioFinalizou, String corTarefa, String dataUltimaAlteracao,
                           String numFuncionario, String fk_idStatusTarefa) {
        this.tipo = tipo;
        this.idTarefas = idTarefas;
        this.idStatusConfirmacao = idStatusConfirmacao;
        this.descricaoStatusConfirmacao = descricaoStatusConfirmacao;
        this.data_tarefa = data_tarefa;
        this.hora_tarefa = hora_tarefa;
        this.dataFimTarefa = dataFimTarefa;
        this.data_conclusao = data_conclusao;
        this.observacoes = observacoes;
        this.descricaoTipoTarefa = descricaoTipoTarefa;
        this.funcionarioResponsavel = funcionarioResponsavel;
        this.funcionarioFinalizou = funcionarioFinalizou;
        this.corTarefa = corTarefa;
        this.dataUltimaAlteracao = dataUltimaAlteracao;
        this.numFuncionario = numFuncionario;
        this.fk_idStatusTarefa = fk_idStatusTarefa;
    }

    /**
     * Group class (tipo 2) or training plan (tipo 3) history. data_finalizacao2 is
     * yyyy-MM-dd HH:mm:ss and gives the row's day and hour.
     */
    public AppointmentItem(Integer tipo, String idHistorico, String data_finalizacao, String numEsquema, String nome,
                           String data_finalizacao2, String descricaoPlano) {
        this.tipo = tipo;
        this.idHistorico = idHistorico;
        this.data_finalizacao = data_finalizacao;
        this.numEsquema = numEsquema;
        this.nome = nome;
        this.dataFimTarefa = data_finalizacao2;
        this.descricaoPlano = descricaoPlano;
        setDayAndHour(data_finalizacao2);
    }

    /**
     * PT session (tipo 4, 6) or gym entry (tipo 5, with only the date). dataSessao is
     * yyyy-MM-dd HH:mm:ss.
     */
    public AppointmentItem(Integer tipo, String idReservasSessoesPT, String nickname, String dataSessao, String duracao,
                           String descricaoReserva) {
        this.tipo = tipo;
        this.idReservasSessoesPT = idReservasSessoesPT;
        this.nickname = nickname;
        this.duracao = duracao;
        this.descricaoReserva = descricaoReserva;
        setDayAndHour(dataSessao);
    }

    private void setDayAndHour(String dateTime) {
        data_tarefa = "";
        hora_tarefa = "";
        if (dateTime == null) {
            return;
        }
        String[] parts = dateTime.trim().split(" ");
        data_tarefa = parts[0];
        if (parts.length > 1 && parts[1].length() >= 5) {
            hora_tarefa = parts[1].substring(0, 5);
        }
    }

    /** By day, then by hour. */
    @Override
    public int compareTo(AppointmentItem other) {
        int byDay = text(data_tarefa).compareTo(text(other.data_tarefa));
        if (byDay != 0) {
            return byDay;
        }
        return text(hora_tarefa).compareTo(text(other.hora_tarefa));
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }
}
