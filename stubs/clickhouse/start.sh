#!/usr/bin/env bash
# Starts ZooKeeper (Debian's zookeeper package, 127.0.0.1:2181) and Debian's clickhouse-server 18.16
# with stubs/clickhouse/config.xml, its data in a scratch folder ($1, default /tmp/agent-clickhouse),
# then waits until the server answers /ping. Installs both packages if they are missing.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
dir=${1:-/tmp/agent-clickhouse}
if [ ! -x /usr/sbin/clickhouse-server ] || [ ! -x /usr/share/zookeeper/bin/zkServer.sh ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq --no-install-recommends clickhouse-server clickhouse-client zookeeper >/dev/null
fi
if ! (echo ruok | timeout 2 bash -c 'exec 3<>/dev/tcp/127.0.0.1/2181; cat >&3; cat <&3' 2>/dev/null | grep -q imok); then
  mkdir -p "$dir/zookeeper"
  printf 'tickTime=2000\ninitLimit=10\nsyncLimit=5\ndataDir=%s/zookeeper\nclientPort=2181\nclientPortAddress=127.0.0.1\n4lw.commands.whitelist=ruok\n' "$dir" > "$dir/zoo.cfg"
  ZOOCFGDIR=/etc/zookeeper/conf ZOO_LOG_DIR="$dir" /usr/share/zookeeper/bin/zkServer.sh start "$dir/zoo.cfg" >/dev/null 2>&1
fi
if ! curl -sf http://127.0.0.1:8123/ping >/dev/null 2>&1; then
  mkdir -p "$dir/conf" "$dir/log" "$dir/data" "$dir/tmp"
  sed "s#@DIR@#$dir#g" "$here/config.xml" > "$dir/conf/config.xml"
  cp "$here/users.xml" "$dir/conf/users.xml"
  /usr/sbin/clickhouse-server --config-file="$dir/conf/config.xml" --daemon --pid-file="$dir/clickhouse.pid"
fi
for i in $(seq 1 60); do
  curl -sf http://127.0.0.1:8123/ping >/dev/null 2>&1 && exit 0
  sleep 1
done
echo "clickhouse-server did not answer /ping; see $dir/log" >&2
exit 1
