/* Glue for the views. Hooks:
 * a[data-confirm-url][data-confirm-method][data-confirm-message]: confirm dialog (message is HTML), then POST (form) or GET.
 * tinysort(selector, {attr, order}): sorts the matched elements within their parent by an attribute ('desc' reverses).
 * #groupsFilter: on change reloads the page with ?filter=<value>.
 * [rel=tooltip], [data-original-title]: bootstrap tooltips.
 * a[data-popup="url"]: GET url into the #popup-modal dialog (a full page back, i.e. a redirect, reloads).
 * [data-ajax-url]: POST by ajax. Buttons/links (click) send their form's fields; select/checkbox (change) send
 *   name=value (checkbox: true/false); data-params="a=1&b=2" is added. The answer replaces the content of
 *   data-target if given, else goes into data-result or the nearest form's .ajax-result (400: the error
 *   text or the messages of errorsAsJson; empty or JSON answer: "Saved.").
 * [data-series]: flot chart from series JSON ({label,color,data:[[ms,v]]} or an array of them), time x axis;
 *   data-scale divides the values (e.g. 3600000 for ms to hours); data-min/data-max (ms) fix the ends of the x axis.
 * form.chart-form[data-chart="#id"][data-series-url][data-csv-url]: fields interval/from/to and checkboxes
 *   input.chart-token (value = token id, data-label = name); sets the href of a.chart-csv inside the form, and on
 *   change redraws #id with one series per checked token (the page's first drawing comes from data-series).
 */
function tinysort(sel, o) {
  var els = $(sel).get(), d = o.order == 'desc' ? -1 : 1;
  els.sort(function (x, y) {
    var p = $(x).attr(o.attr) || '', q = $(y).attr(o.attr) || '';
    if (p !== '' && q !== '' && !isNaN(p) && !isNaN(q)) { p = +p; q = +q; }
    return p < q ? -d : p > q ? d : 0;
  });
  $.each(els, function () { this.parentNode.appendChild(this); });
}

function drawChart(el, series) {
  var s = $(el).data('scale') || 1;
  $.plot(el, $.map(series, function (x) {
    return { label: x.label, color: x.color, data: $.map(x.data, function (p) { return [[p[0], p[1] / s]]; }) };
  }), { xaxis: { mode: 'time', min: $(el).data('min'), max: $(el).data('max') }, legend: { show: series.length > 1, position: 'nw' } });
}

$(function () {
  $('[rel=tooltip],[data-original-title]').tooltip();

  $(document).on('click', 'a[data-confirm-url]', function (e) {
    e.preventDefault();
    var a = $(this), m = $('#confirm-modal');
    m.find('.modal-body').html(a.attr('data-confirm-message'));
    m.find('.confirm-ok').off('click').on('click', function () {
      if (a.attr('data-confirm-method') == 'GET') { location.href = a.attr('data-confirm-url'); return; }
      $('<form method="POST">').attr('action', a.attr('data-confirm-url')).appendTo('body').submit();
    });
    m.modal('show');
  });

  $('#groupsFilter').on('change', function () { location.search = 'filter=' + encodeURIComponent($(this).val()); });

  $(document).on('click', 'a[data-popup]', function (e) {
    e.preventDefault();
    $.get($(this).attr('data-popup'), function (html) {
      if (/<html/i.test(html)) { location.reload(); return; }
      $('#popup-modal .modal-body').html(html);
      $('#popup-modal').modal('show');
    });
  });

  $(document).on('click change', '[data-ajax-url]', function (e) {
    var el = $(this), field = el.is('select, input:not(:button, :submit)');
    if (field != (e.type == 'change')) return;
    if (!field) e.preventDefault();
    var data = field ? el.attr('name') + '=' + encodeURIComponent(el.is(':checkbox') ? el.is(':checked') : el.val())
                     : el.closest('form').serialize();
    if (el.attr('data-params')) data += '&' + el.attr('data-params');
    var target = $(el.attr('data-target')),
        result = el.attr('data-result') ? $(el.attr('data-result')) : el.closest('form').find('.ajax-result');
    $.ajax({ type: 'POST', url: el.attr('data-ajax-url'), data: data, dataType: 'text' })
      .done(function (t) {
        if (target.length) target.html(t);
        else result.html(t && t.charAt(0) != '{' && t.charAt(0) != '[' ? t : 'Saved.');
      })
      .fail(function (x) {
        var t = x.responseText || 'Error.';
        try { t = $.map($.parseJSON(t), function (v) { return $('<div>').text(v).html(); }).join('<br>'); } catch (ignore) {}
        result.html('<span class="red">' + t + '</span>');
      });
  });

  $('[data-series]').each(function () {
    var d = $(this).data('series');
    drawChart(this, $.isArray(d) ? d : [d]);
  });

  $('form.chart-form').on('change submit init', function (e) {
    e.preventDefault();
    var f = $(this), chart = $(f.attr('data-chart')), boxes = f.find('input.chart-token:checked'), series = [], n = boxes.length,
        params = { interval: f.find('[name=interval]').val(), from: f.find('[name=from]').val(), to: f.find('[name=to]').val() };
    f.find('a.chart-csv').attr('href', f.attr('data-csv-url') + '?' +
        $.param($.extend({ ids: boxes.map(function () { return this.value; }).get().join(',') }, params)));
    if (e.type == 'init') return;
    if (!n) drawChart(chart, []);
    boxes.each(function () {
      var b = $(this);
      $.getJSON(f.attr('data-series-url'), $.extend({ id: b.val() }, params), function (s) {
        s.label = b.attr('data-label');
        series.push(s);
        if (--n == 0) drawChart(chart, series);
      });
    });
  }).trigger('init');
});
